package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

/**
 * Class RecognitionOptions is used to set all the available options of a search operation.<br>
 * It can be used in the RecognitionManager startRecognition and changeRecognitionOptions methods.
 */

public class RecognitionOptions {
	
	/**
	 * Determines a RecognitionOptions object storage option: local or global
	 */
	public enum RecognitionStorage
	{
		LOCAL,
		GLOBAL
	}

	/**
	 * Determines a RecognitionOptions object mode: Tap To Scan or Continuous scan
	 */
	public enum RecognitionMode
	{
		TAP_TO_SCAN,
		CONTINUOUS_SCAN
	}
	
	/**
	 * Values are set only in the constructor and have no setters. To change options, build a new
	 * object and pass it to changeRecognitionOptions.
	 */
	private RecognitionStorage _storage;
	private RecognitionMode _mode;
	/**
	 * This may be null: forceMarkerSearch builds LOCAL options with null, and startRecognition
	 * passes the value unchanged to RecognitionDataProvider.
	 */
	private CloudRecognitionInfo _cloudInfo;
    /**
     * Constructor
     * @param storage determines if local (offline) or global (offline + online) search
     * @param mode determines if tap to scan or continuous scan mode search
     * @param cloudInfo the cloud recognition info, or null
     */
	public RecognitionOptions(RecognitionStorage storage, RecognitionMode mode, CloudRecognitionInfo cloudInfo)
	{
		_storage = storage;
		_mode = mode;
		_cloudInfo = cloudInfo;
	}
	
	/**
	 * @return the search storage type
	 */
	public RecognitionStorage getStorage()
	{
		return _storage;
	}

	/**
	 * @return the search mode type
	 */
	public RecognitionMode getMode()
	{
		return _mode;
	}

	/**
	 * @return the cloud recognition info, possibly null
	 */
	public CloudRecognitionInfo getCloudInfo()
	{
		return _cloudInfo;
	}
}
