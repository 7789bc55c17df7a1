/*
 * Slides a content panel in from the bottom edge in portrait or from the right edge in landscape,
 * parks it at a resting offset, and lets the user drag it fully open, back to rest or off screen.
 * The panel is a separately inflated layout, _v, added to the host FrameLayout. ObjectAnimators on
 * its translation do the sliding, and onModalViewTouch drags it through layout margins before
 * choosing the animation that settles it. The flags _isHalfScreenUp, _isTotallyOpen and
 * _moveModalView are shared by show, hide, extendMinimize, the touch handler and the scroll
 * callbacks. changeViewLayout re-inflates the panel and records the orientation that the
 * options-based show reads.
 */
package com.bradavan.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Lays out no children of its own. The panel it drives lives in the container passed to the
 * constructor, and this object holds the state, the animations and the open/close button, and
 * receives the scroll callbacks of the panel's scroll view.
 */
@SuppressWarnings("deprecation")
public class ModalView extends RelativeLayout implements IContainerScrollViewListener {

    /**
     * Local X of the touch at ACTION_DOWN and at ACTION_UP in landscape. ACTION_UP compares the
     * two to get the swipe direction, and ACTION_MOVE compares _x1 with the current X to decide
     * whether the first move of a fully open panel drags the panel.
     */
    private float _x1,_x2;
    /**
     * Portrait counterpart of the X pair: local Y at press and at release, compared on ACTION_UP
     * for the swipe direction and on the first ACTION_MOVE of a fully open panel.
     */
    private float _y1, _y2;
    /**
     * Gap between the raw X at ACTION_DOWN and the panel's left margin, so that a drag can set
     * leftMargin = rawX - _leftSide. Pressing at raw X 700 with margin 0 stores 700, and moving
     * the finger to 750 then sets the margin to 50.
     */
    private int _leftSide;
    /**
     * Gap between the raw Y at ACTION_DOWN and the panel's top margin, used the same way as
     * _leftSide. Pressing at raw Y 1000 with margin 0 stores 1000, and a move to 1040 sets the top
     * margin to 40.
     */
    private int _topSide;

    /**
     * _firstAlternativeShow limits the progress-bar setup in show(Object, ModalViewShowOptions) to
     * its first run. _hide is set by hideProgressBar and never cleared in this class, so it keeps
     * the progress bar gone on later shows and re-inflations.
     */
    private boolean _firstAlternativeShow = true, _hide = false;
    /**
     * Contesto dell'applicazione
     */
    private Context _context;
    /**
     * Riferimento dell'interfaccia per passare dall'activity che utilizza ModalView alla stessa ModalView
     */
    private IModalViewListener _modalViewListener;
    /**
     * View della ModalView, caricata in base all'orientamento
     */
    private RelativeLayout _v;
    /**
     * FrameLayout contenitore in cui viene aggiunta la ModalView
     */
    private FrameLayout _viewDettaglio;
    /**
     * RelativeLayout contenuta in ModalView. Conterrà tutti gli elementi contenuti nella modalView
     */
    private RelativeLayout _containerScrollLayoutChild;
    /**
     * Layout per visualizzare il bottone di apertura/chiusura della ModalView
     */
    private RelativeLayout.LayoutParams _buttonLayout;
    /**
     * Dimensioni del device non raggiungibili da code (proprietà di ContextWrapper per ottenere informazioni sul device in merito al metric)
     */
    private DisplayMetrics _metrics;
    /**
     * Inflater dei layout della ModalView
     */
    private LayoutInflater _inflater;
    /**
     * Indica la larghezza dello schermo
     */
    private int _width;
    /**
     * Indica l'altezza dello schermo
     */
    private int _height;
    /**
     * Densità dello schermo in dpi e colore di sfondo della ModalView
     */
    private int _dpi, _color;
    /**
     * Dimensione dpi in altezza per pollice del device
     */
    private float _dpHeight;
    /**
     * Dimensione dpi in larghezza per pollice del device
     */
    private float _dpWidth;
    /**
     * Ultimo GeoElement cliccato
     */
    private Object _lastGeoElementClicked;
    /**
     * Booleano che indica se la modal view è a metà schermo. Inizializzato a FALSE
     */
    private Boolean _isHalfScreenUp = false;
    /**
     * Booleano che indica se la modal view è tutta aperta. Inizializzato a FALSE
     */
    private Boolean _isTotallyOpen = false;
    /**
     * Ci dice se la modalView può essere estesa a tutto schermo
     */
    private Boolean _isExtensible = false;
    /**
     * Boolean per vedere se è la prima volta che entro nel codice di creazione della modalView
     */
    private Boolean _isFirstTime = true;
    /**
     * Animazione per mostrare/nascondere la modalView
     */
    private ObjectAnimator _modalViewAnimation;
    /**
     * ScrollView personalizzata associata allo scroll della modalView
     */
    private ContainerScrollView _customScrollView;
    /**
     * Bottone in alto a sx per aprire/chiudere la ModalView
     */
    private ImageButton _openCloseButton;
    /**
     * Controlla se deve cambiare lo sfondo utilizzato di default
     */
    private boolean _changeBackroundColor = false;
    /**
     * Indica il colore di apertura della ModalView. Inizializzato ad Bianco
     */
    private int _openBackgroundColor = Color.WHITE;
    /**
     * Indica se abbiamo mosso il dito o no
     */
    private boolean _firstMovement = true;
    /**
     * Indica se effettivamente dobbiamo muovere la ModalView o scrollare l'interno della ScrollView personalizzata
     */
    boolean _moveModalView = true;
    /**
     * Indica se abbiamo raggiunto l'estremo basso dello scroll
     */
    private boolean _bottomReached = false;
    /**
     * Serve a mantenere in memoria le opzioni di show per la modalView
     */
    private ModalViewShowOptions _modalViewShowOptions;
    /**
     * Indica il tipo di rotazione del device
     */
    DeviceOrientation _currentDeviceOrientation;

    /**
     * Reads the display size and density once and inflates the portrait or landscape panel for the
     * current configuration. It attaches the panel to the container when one is given. The content
     * layout starts GONE. The expand button is built but left unattached and hidden; show adds it
     * when the panel is extensible.
     */
    public ModalView(Context context, IModalViewListener modalViewListener, FrameLayout viewContainer) {
        super(context);
        _context = context;
        _modalViewListener = modalViewListener;
        _viewDettaglio = viewContainer;
        // Colour of this object's own background. _openBackgroundColor is also what extendMinimize
        // and the touch handler paint on _v when the panel becomes fully open.
        setBackgroundColor(_openBackgroundColor);
        setClickable(true);
        // Snapshot of width, height and density in pixels. Every resting offset and slide distance
        // below is computed from these. changeViewLayout re-reads them from the same _metrics
        // object.
        _metrics = _context.getResources().getDisplayMetrics();
        _width = _metrics.widthPixels;
        _height = _metrics.heightPixels;
        _dpi = _metrics.densityDpi;
        _dpHeight = _metrics.ydpi;
        _dpWidth = _metrics.xdpi;
        _inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Both branches fill the same three fields, so all later code works on _v,
        // _customScrollView and _containerScrollLayoutChild without caring which layout was
        // inflated. The ids differ per layout, so a lookup must use the suffix matching the
        // orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            _v = (RelativeLayout)_inflater.inflate(R.layout.modal_view_portrait, this, false);
            _customScrollView = (ContainerScrollView) _v.findViewById(R.id.containerScrollViewPortrait);
            _containerScrollLayoutChild = (RelativeLayout)_v.findViewById(R.id.containerScrollLayoutChildPortrait);
            // Hands the scroll view a reference back to this panel object.
            _customScrollView.setModalView(this);
        } else {
            _v = (RelativeLayout)_inflater.inflate(R.layout.modal_view_landscape, this, false);
            _customScrollView = (ContainerScrollView) _v.findViewById(R.id.containerScrollViewLandscape);
            _containerScrollLayoutChild = (RelativeLayout)_v.findViewById(R.id.containerScrollLayoutChildLandscape);
            _customScrollView.setModalView(this);
        }
        int childHeight = _containerScrollLayoutChild.getHeight();
        if ((_customScrollView.getHeight()) < (_customScrollView.getPaddingTop() + childHeight + _customScrollView.getPaddingBottom())) {
        }
        // Without a container the panel is inflated but never attached, so nothing of it is drawn.
        if (_viewDettaglio != null) {
            _viewDettaglio.addView(_v);
        }
        _containerScrollLayoutChild.setClickable(true);
        // The content stays GONE and non-interactive until show makes it visible.
        _containerScrollLayoutChild.setVisibility(View.GONE);
        _containerScrollLayoutChild.setTop(0);
        _containerScrollLayoutChild.bringToFront();


        // Bottone con la freccia per aprire/chiudere la ModalView
        _buttonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // One params object, aligned to the parent's left edge, is reused every time the button is
        // reattached to a content layout.
        _openCloseButton = new ImageButton(getContext());
        _buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Rotation 0 in portrait and 270 in landscape is the resting arrow. extendMinimize and the
        // touch handler switch it to 180 or 90 when the panel is fully open, and back again when
        // it returns to rest.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            _openCloseButton.setRotation(0);
        } else {
            _openCloseButton.setRotation(270);
        }
        _openCloseButton.setImageResource(R.drawable.detail_arrow_black);
        _openCloseButton.setBackgroundColor(Color.TRANSPARENT);
        _openCloseButton.setLayoutParams(_buttonLayout);
        // A tap on the arrow toggles between fully open and the resting offset.
        _openCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extendMinimize();
            }
        });
        // Stays hidden until changeViewLayout decides, from the extensibility setting, whether it
        // should show.
        _openCloseButton.setVisibility(View.GONE);
        // Routes top, bottom and middle scroll notifications back to onTopReached, onBottomReached
        // and onMiddle.
        _customScrollView.setScrollViewListener(this);

    }

    /**
     * Metodo per estendere/minimizzare la modalView nello schermo
     */
    public void extendMinimize() {
        // Toggles on _isTotallyOpen. Opening animates the translation to 0, so the panel covers
        // the container, replaces the layered background with the plain _openBackgroundColor and
        // turns the arrow around. Closing picks the resting offset in the same order as show: a
        // percentage size first, then a dp size, then half the screen when no options were ever
        // given.
        if (!_isTotallyOpen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // _v.animate() starts by itself on the next frame, so no start call is needed.
                // This 200 ms animation is not stored in _modalViewAnimation, so isMoving does not
                // report it.
                _v.animate().translationY(0).setDuration(200);
                _v.setBackgroundColor(_openBackgroundColor);
                _openCloseButton.setRotation(180);
            } else {
                _v.animate().translationX(0).setDuration(200);
                _v.setBackgroundColor(_openBackgroundColor);
                _openCloseButton.setRotation(90);
            }
            // The flag flips at once, not when the animation ends, so a second tap during the
            // slide reverses the toggle.
            _isTotallyOpen = true;
        } else {
            _isTotallyOpen = false;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (_modalViewShowOptions != null) {
                    if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
                        // Resting offset from a percentage. The integer division happens first, so
                        // with _height 1920 and 40 percent the offset is 1920 / 100 = 19, times
                        // 60, giving 1140 px rather than 1152.
                        _v.animate().translationY(_height / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait))));
                    } else {
                        if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
                            // This is the resting offset for a dp size. _dpi / DENSITY_DEFAULT is an
                            // integer scale against Android's 160 dpi baseline, so 480 dpi gives 3 and 420
                            // dpi gives 2. With _height 1920, 480 dpi and a size of 200 the offset
                            // is 1920 - 200 * 3 = 1320 px.
                            _v.animate().translationY((_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                        }
                    }
                } else {
                    // No options recorded: rest at half height, which is 960 px on a 1920 px
                    // screen.
                    _v.animate().translationY(_height / 2).setDuration(200);
                }
                // Restores the layered dialog drawable. changeBackgroundColor,
                // changeAlphaBackground and the recolouring steps elsewhere work only on that kind
                // of background.
                _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                _openCloseButton.setRotation(0);
            } else {
                if (_modalViewShowOptions != null) {
                    if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                        // Landscape offset from a percentage. With _width 1920 and 30 percent the
                        // panel rests at 19 * 70 = 1330 px from the left edge.
                        _v.animate().translationX(_width / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape))));
                    } else {
                        if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
                            // Landscape offset from a dp size, with the same whole-number density
                            // scale as portrait. With _width 1920, a scale of 2 and size 300, the
                            // panel rests at 1920 - 600 = 1320 px.
                            _v.animate().translationX((_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                        }
                    }
                } else {
                    // No options recorded: rest at half the width.
                    _v.animate().translationX(_width / 2).setDuration(200);
                }
                _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                // Back to the landscape resting arrow angle.
                _openCloseButton.setRotation(270);
            }
        }
    }


    /**
     * Metodo per svuotare il contenuto della modal view
     */
    public void emptiesModalView() {
        // Removes every child, the expand button included. Because the button then has no parent,
        // the next show can add it back.
        if (_containerScrollLayoutChild != null) {
            _containerScrollLayoutChild.removeAllViews();
        }
    }

    /**
     * Permette di mostrare la modal view
     *
     * @param geoElement
     */
    public void show(Object geoElement) {
        //Check se la modal view è chiusa
        if (!_isTotallyOpen && !_isHalfScreenUp) {
            //controllo per rimuovere il bottone di espansione della modalView per gli altri elementi che non devono averlo
            if (!_isExtensible) {
                // Closed panel: prepare the content and slide it in from off screen. When
                // _isExtensible is false the expand button is removed; removeView does nothing if
                // the button is not currently a child.
                _containerScrollLayoutChild.removeView(_openCloseButton);
            } else {
                // A view may have only one parent, so the button is added only when it is
                // detached. Both orientation branches reuse the same left-aligned params.
                if (_openCloseButton.getParent() == null) {
                    if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        _openCloseButton.setLayoutParams(_buttonLayout);
                    } else {
                        _openCloseButton.setLayoutParams(_buttonLayout);
                    }
                    if (_containerScrollLayoutChild != null) {
                        _containerScrollLayoutChild.addView(_openCloseButton);
                    }
                }
            }
            // The content becomes visible but not clickable while it slides; the end listener
            // makes it clickable again.
            if (_containerScrollLayoutChild != null) {
                _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                _containerScrollLayoutChild.setClickable(false);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Slides from _height, fully below the container, to half the height. On a 1920 px
                // screen that is from 1920 to 960 over 300 ms, slowing as it arrives.
                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, _height / 2);
                _modalViewAnimation.setDuration(300);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);
                _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    // Only once the panel has stopped does the caller get onShow with the content
                    // layout to fill.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                        _containerScrollLayoutChild.setClickable(true);
                        _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Both flags are set right after starting. isVisible therefore already returns
                // true during the slide, and a second show call takes the close-and-reopen path.
                _modalViewAnimation.start();
                //Setto la modal View come schermo a metà
                _isHalfScreenUp = true;
                //Aggiorno l'ultimo geoElement cliccato
                _lastGeoElementClicked = geoElement;
            } else {
                // Landscape: slides from the right edge, _width, to half the width.
                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, _width / 2);
                _modalViewAnimation.setDuration(300);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);
                _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                        _containerScrollLayoutChild.setClickable(true);
                        _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                _modalViewAnimation.start();
                //Setto la modal View come schermo a metà
                _isHalfScreenUp = true;
                //Aggiorno l'ultimo geoElement cliccato
                _lastGeoElementClicked = geoElement;
            }
            // Re-applies the custom colour to the shape layer. This cast needs _v's background to
            // be a LayerDrawable whose R.id.shape layer is a GradientDrawable, which holds while
            // the dialog drawable is in place.
            if (_changeBackroundColor) {
                LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
                final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
                shape.setColor(_color);
            }
        } else {


            // Panel already up: slide it out over 500 ms from where it is. The end listener then
            // prepares the content and slides the panel back in for the new element.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // getY() is the view's top plus its translation and serves as the start value. The
                // end value, _height, puts the panel below the bottom edge.
                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height);
                _modalViewAnimation.setDuration(500);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);
            } else {
                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width);
                _modalViewAnimation.setDuration(500);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);

            }
            _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Scrolling the content back to the top as the slide-out begins means the next
                    // element opens at the top.
                    _customScrollView.smoothScrollTo(0, 0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    //Chiusa la modalView, procedo con la riapertura
                    _modalViewListener.onCloseBeforeOpening(geoElement);
                    //controllo per rimuovere il bottone di espansione della modalView per gli altri elementi che non devono averlo
                    if (!_isExtensible) {
                        _containerScrollLayoutChild.removeView(_openCloseButton);
                    } else {
                        if (_openCloseButton.getParent() == null) {
                            if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                _openCloseButton.setLayoutParams(_buttonLayout);
                            } else {
                                _openCloseButton.setLayoutParams(_buttonLayout);
                            }
                            if (_containerScrollLayoutChild != null) {
                                _containerScrollLayoutChild.addView(_openCloseButton);
                            }
                        }
                    }
                    if (_containerScrollLayoutChild != null) {
                        _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                        _containerScrollLayoutChild.setClickable(false);
                    }
                    // The reopen animation replaces the finished slide-out in _modalViewAnimation,
                    // so isMoving tracks this one.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, _height / 2);
                        _modalViewAnimation.setDuration(300);
                        _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                        _modalViewAnimation.setRepeatCount(0);
                        _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                                _containerScrollLayoutChild.setClickable(true);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        _modalViewAnimation.start();
                        //Setto la modal View come schermo a metà
                        _isHalfScreenUp = true;
                        //Aggiorno l'ultimo geoElement cliccato
                        _lastGeoElementClicked = geoElement;
                        // Unlike the first-show path, onShow here is called right after start,
                        // while the panel is still sliding in.
                        _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);
                    } else {
                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, _width / 2);
                        _modalViewAnimation.setDuration(300);
                        _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                        _modalViewAnimation.setRepeatCount(0);
                        _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                                _containerScrollLayoutChild.setClickable(true);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        _modalViewAnimation.start();
                        //Setto la modal View come schermo a metà
                        _isHalfScreenUp = true;
                        //Aggiorno l'ultimo geoElement cliccato
                        _lastGeoElementClicked = geoElement;
                        _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);
                    }
                    if (_changeBackroundColor) {
                        LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
                        final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
                        shape.setColor(_color);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The slide-out starts here. Everything in its end listener runs only after it
            // finishes.
            _modalViewAnimation.start();
        }
        // Runs on every call in landscape, straight away rather than after any animation. The
        // scroll view is narrowed to half the width, 960 px on a 1920 px screen, matching the
        // half-width resting offset, and its scroll bars are drawn over the content.
        if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams params = _customScrollView.getLayoutParams();
            params.width = _width / 2;
            _customScrollView.setLayoutParams(params);
            _customScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        }
    }

    /**
     * Alternativa al metodo show(Object geoElement)
     *
     * @param geoElement Oggetto geoElement cliccato
     * @param options    Opzioni della modalView
     */
    public void show(Object geoElement, ModalViewShowOptions options) {
        // Kept for extendMinimize, onModalViewTouch and changeViewLayout, which all pick offsets
        // and behaviour from it. options must be non-null, because it is dereferenced in this
        // method without checks, down to the opacity lookup at the end.
        _modalViewShowOptions = options;
        //Check se la modal view è chiusa
        if (!_isTotallyOpen && !_isHalfScreenUp) {
            //Devono essere modificate già nel primo popolamento
            if (_firstAlternativeShow) {
                // First run only. Each progress bar is shown or hidden through post, so the change
                // lands after the current layout pass. The findViewById checks skip layouts that
                // lack that bar.
                if (options.isShowProgressBar()) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (_v.findViewById(R.id.progress_bar_portrait) != null) {
                            _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        //Controllo prima se la progressBar è già stata inizializzata in precedenza
                        if (_v.findViewById(R.id.progress_bar_landscape) != null) {
                            _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                } else {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (_v.findViewById(R.id.progress_bar_portrait) != null) {
                            _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        //Controllo prima se la progressBar è già stata inizializzata in precedenza
                        if (_v.findViewById(R.id.progress_bar_landscape) != null) {
                            _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
                //Controllo prima se la progressBar è già stata inizializzata in precedenza
                if (_v.findViewById(R.id.progress_bar_landscape) != null) {
                    // Posted after the branch above, so for the landscape bar this decision is
                    // queued last and wins. The bar stays visible only if the options ask for it
                    // and hideProgressBar has not been called.
                    if (!_hide && options.isShowProgressBar()) {
                        _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                            public void run() {
                                _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                            public void run() {
                                _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                            }
                        });
                    }
                }
                // From here on this method leaves the progress bars alone; changeViewLayout sets
                // them again on each re-inflation.
                _firstAlternativeShow = false;
            }
            //controllo per rimuovere il bottone di espansione della modalView per gli altri elementi che non devono averlo
            if (!options.isMakeExtensible(_currentDeviceOrientation)) {
                // Extensibility is read for _currentDeviceOrientation, the value last passed to
                // changeViewLayout, so that method should have run before this one.
                _containerScrollLayoutChild.removeView(_openCloseButton);
            } else {
                if (_openCloseButton.getParent() == null) {
                    if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        _openCloseButton.setLayoutParams(_buttonLayout);
                    } else {
                        _openCloseButton.setLayoutParams(_buttonLayout);
                    }
                    if (_containerScrollLayoutChild != null) {
                        _containerScrollLayoutChild.addView(_openCloseButton);
                    }
                }
            }
            if (_containerScrollLayoutChild != null) {
                _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                _containerScrollLayoutChild.setClickable(false);
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Resting offset: a percentage size wins over a dp size. With _height 1920 and 25
                // percent the end value is 19 * 75 = 1425 px.
                if (options.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, _height / 100 * (100 - options.getViewSizePerc(DeviceOrientation.Portrait)));
                } else if (options.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, (_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                } else {
                    // Default with no size uses three keyframes, so the panel rises past its rest
                    // to a third of the height and then drops back to half. On a 1920 px screen
                    // the values are 1920, 640 and 960.
                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, (_height / 3), (_height / 2));
                }
                _modalViewAnimation.setDuration(300);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);
                _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Here the half-up flag is set only when the slide ends. isVisible
                        // therefore stays false while the panel moves, and a new show call in that
                        // window takes the slide-in path again.
                        _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                        _containerScrollLayoutChild.setClickable(true);
                        //Setto la modal View come schermo a metà
                        _isHalfScreenUp = true;
                        _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                _modalViewAnimation.start();
                //Aggiorno l'ultimo geoElement cliccato
                _lastGeoElementClicked = geoElement;

            } else {
                if (options.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                    // Landscape offset from a percentage. With _width 2000 and 40 percent the
                    // panel stops at 20 * 60 = 1200 px.
                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, _width / 100 * (100 - options.getViewSizePerc(DeviceOrientation.Landscape)));
                } else if (options.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, (_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                } else {
                    // Landscape default goes straight to half the width, with no overshoot
                    // keyframe.
                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, _width / 2);
                }
                _modalViewAnimation.setDuration(300);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);
                _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                        _containerScrollLayoutChild.setClickable(true);
                        //Setto la modal View come schermo a metà
                        _isHalfScreenUp = true;
                        _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                _modalViewAnimation.start();
            }
            // Same recolouring, and the same layered-background precondition, as in the
            // single-argument show.
            if (_changeBackroundColor) {
                LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
                final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
                shape.setColor(_color);
            }
            // Puts the content layout back as the scroll view's child and turns scrolling off, so
            // the first drag on a freshly shown panel moves the panel, not the content.
            resetScrollView();
        } else {
            // Panel up: slide it out over 500 ms, rebuild it as the slide starts, then slide it
            // back in from the end listener.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height);
                _modalViewAnimation.setDuration(500);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);
            } else {
                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width);
                _modalViewAnimation.setDuration(500);
                _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                _modalViewAnimation.setRepeatCount(0);
            }

            _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // As the slide-out begins, the content is scrolled to the top, the layered
                    // dialog background is restored, and changeViewLayout inflates a fresh panel
                    // into _v and its child fields. The running slide-out keeps its original
                    // target, while the animations built in onAnimationEnd act on the new panel.
                    _customScrollView.smoothScrollTo(0, 0);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                    } else {
                        _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                    }
                    changeViewLayout(_currentDeviceOrientation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The caller hears onCloseBeforeOpening first. The new panel then goes through
                    // the same preparation as in the closed case.
                    _modalViewListener.onCloseBeforeOpening(geoElement);
                    //SHOW PROGRESS BAR

                    if (_firstAlternativeShow) {
                        // Progress bars are set here only while the first-run flag is still set,
                        // because it is cleared after one run of either path.
                        if (options.isShowProgressBar()) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                if (_v.findViewById(R.id.progress_bar_portrait) != null) {
                                    _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                        public void run() {
                                            _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            } else {
                                //Controllo prima se la progressBar è già stata inizializzata in precedenza
                                if (_v.findViewById(R.id.progress_bar_landscape) != null) {
                                    _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                        public void run() {
                                            _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                if (_v.findViewById(R.id.progress_bar_portrait) != null) {
                                    _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                        public void run() {
                                            _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } else {
                                //Controllo prima se la progressBar è già stata inizializzata in precedenza
                                if (_v.findViewById(R.id.progress_bar_landscape) != null) {
                                    _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                        public void run() {
                                            _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }
                        //Controllo prima se la progressBar è già stata inizializzata in precedenza
                        if (_v.findViewById(R.id.progress_bar_landscape) != null) {
                            if (!_hide && options.isShowProgressBar()) {
                                _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                    public void run() {
                                        _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                    public void run() {
                                        _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                        _firstAlternativeShow = false;
                    }
                    //controllo per rimuovere il bottone di espansione della modalView per gli altri elementi che non devono averlo
                    if (!options.isMakeExtensible(_currentDeviceOrientation)) {
                        // Same button rule as the closed path, applied to the content layout that
                        // changeViewLayout has just inflated.
                        _containerScrollLayoutChild.removeView(_openCloseButton);
                    } else {
                        if (_openCloseButton.getParent() == null) {
                            if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                _openCloseButton.setLayoutParams(_buttonLayout);
                            } else {
                                _openCloseButton.setLayoutParams(_buttonLayout);
                            }
                            if (_containerScrollLayoutChild != null) {
                                _containerScrollLayoutChild.addView(_openCloseButton);
                            }
                        }
                    }
                    if (_containerScrollLayoutChild != null) {
                        _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                        _containerScrollLayoutChild.setClickable(false);
                    }
                    // Same resting-offset order as the closed path: percentage, then dp, then the
                    // overshoot default.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (options.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, _height / 100 * (100 - options.getViewSizePerc(DeviceOrientation.Portrait)));
                        } else if (options.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, (_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                        } else {
                            //Se non vengono specificate opzioni prendiamo un valore di default
                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _height, (_height / 3), (_height / 2));
                        }
                        _modalViewAnimation.setDuration(300);
                        _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                        _modalViewAnimation.setRepeatCount(0);
                        _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                                _containerScrollLayoutChild.setClickable(true);
                                //Setto la modal View come schermo a metà
                                _isHalfScreenUp = true;
                                _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        _modalViewAnimation.start();
                        //Aggiorno l'ultimo geoElement cliccato
                        _lastGeoElementClicked = geoElement;

                    } else {
                        if (options.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, _width / 100 * (100 - options.getViewSizePerc(DeviceOrientation.Landscape)));
                        } else if (options.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, (_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                        } else {
                            //Se non vengono specificate opzioni prendiamo un valore di default
                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _width, (_width / 2));
                        }
                        _modalViewAnimation.setDuration(300);
                        _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                        _modalViewAnimation.setRepeatCount(0);
                        _modalViewAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                                _containerScrollLayoutChild.setClickable(true);
                                //Setto la modal View come schermo a metà
                                _isHalfScreenUp = true;
                                _modalViewListener.onShow(geoElement, _containerScrollLayoutChild);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        _modalViewAnimation.start();
                    }
                    if (_changeBackroundColor) {
                        LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
                        final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
                        shape.setColor(_color);
                    }
                    // Re-seats the content in the new scroll view and disables scrolling for the
                    // first drag.
                    resetScrollView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Set before start, so the slide-out shows the layered background even if the panel
            // was fully open with a plain colour.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
            } else {
                _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
            }
            _modalViewAnimation.start();
        }
        // Landscape panels that cannot extend are sized to their percentage. The content's params
        // width is changed in place, and the scroll view gets width = _width / 100 * (100 -
        // percent). On a 1920 px screen at 30 percent the content width becomes 570 px and the
        // scroll view 1330 px.
        if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !options.isMakeExtensible(DeviceOrientation.Landscape)) {
            ViewGroup.LayoutParams parameters = _containerScrollLayoutChild.getLayoutParams();
            if (options.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                parameters.width = _width / 100 * _modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape);
            }
            ViewGroup.LayoutParams scrollParams = _customScrollView.getLayoutParams();
            scrollParams.width = _width / 100 * ((100) - (options.getViewSizePerc(DeviceOrientation.Landscape)));
            _customScrollView.setLayoutParams(scrollParams);
        }

        // Applies the configured opacity to the shape layer. changeAlphaBackground skips
        // backgrounds that are not layered, and Drawable alpha runs from 0 to 255.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            changeAlphaBackground(_modalViewShowOptions.getOpacity(DeviceOrientation.Portrait));
        } else {
            changeAlphaBackground(_modalViewShowOptions.getOpacity(DeviceOrientation.Landscape));
        }
    }

    /**
     * Permette di nascondere la progress bar
     */
    public void hideProgressBar() {
        // _hide stays true for the life of this object, so later shows and re-inflations keep the
        // progress bar gone.
        _hide = true;
        // A Handler built with no arguments uses the calling thread's Looper, so this must be
        // called from a thread that has one, normally the UI thread. The hide then runs on that
        // thread's queue. Only the first bar found is hidden, portrait before landscape.
        Handler uihandler = new Handler();
        uihandler.post(new Runnable() {
                           public void run() {
                               if (_v.findViewById(R.id.progress_bar_portrait) != null) {
                                   _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                               } else if (_v.findViewById(R.id.progress_bar_landscape) != null) {
                                   _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                               }

                           }
                       }
        );


    }

    /**
     * Permette di cambiare il colore di sfondo della ModalView
     *
     * @param color Colore da impostare
     */
    public void changeBackgroundColor(final int color) {
        // Marks the colour as custom, so show, onModalViewTouch and changeViewLayout re-apply
        // _color after they swap or restore backgrounds. _v's background must be layered at the
        // time of this call.
        _changeBackroundColor = true;
        LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
        // Drops the colour's alpha and builds an #AARRGGBB string with the fixed alpha c8.
        // 0xFF3366CC becomes #3366CC and then #c83366CC, which parseColor turns into the less
        // opaque _color used for the resting panel.
        String colorToInsert = String.format("#%06X", (0xFFFFFF & color));
        colorToInsert = new StringBuffer(colorToInsert).insert(1, "c8").toString();
        final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
        _color = Color.parseColor(colorToInsert);
        shape.setColor(_color);
        // The original colour, unchanged, is what a fully open panel is painted with.
        _openBackgroundColor = color;
    }

    /**
     * Only the shape layer's alpha changes, so other layers keep theirs. A fully open panel with a
     * plain colour background is left untouched.
     */
    private void changeAlphaBackground(int alpha) {
        if (_v.getBackground() instanceof LayerDrawable) {
            LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
            final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
            shape.setAlpha(alpha);
        }
    }

    /**
     * Permette di settare il bottone apri/chiudi di colore bianco
     */
    public void setWhiteIcon() {
        // Swaps only the arrow drawable; the rotation that marks the open or closed state is kept.
        _openCloseButton.setImageResource(R.drawable.detail_arrow_white);
    }

    /**
     * Permette di settare il bottone apri/chiudi di colore nero
     */
    public void setBlackIcon() {
        _openCloseButton.setImageResource(R.drawable.detail_arrow_black);
    }

    /**
     * Fa in modo che lo scroll della view personalizzata (necessaria per chiudere la ModalView, ma con disintesse dello scrolling interno) scrolli finchè la ModalView non è aperta
     */
    private void resetScrollView() {
        // removeAllViews also removes _containerScrollLayoutChild, which sits inside this scroll
        // view, and addView puts it back, leaving it as the only child.
        _customScrollView.removeAllViews();
        if (_customScrollView != null) {
            _customScrollView.addView(_containerScrollLayoutChild);
        }
        // With scrolling off and _moveModalView true, the next drag moves the panel.
        // onModalViewTouch and onTopReached turn scrolling back on when the gesture calls for it.
        _customScrollView.setScrollingEnabled(false);
        _moveModalView = true;
    }

    public void hide() {
        // Slides the panel off the bottom or right edge over 500 ms from wherever it is, the fully
        // open position included.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height);
            _modalViewAnimation.setDuration(500);
            _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
            _modalViewAnimation.setRepeatCount(0);
            _modalViewAnimation.start();
        } else {
            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width);
            _modalViewAnimation.setDuration(500);
            _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
            _modalViewAnimation.setRepeatCount(0);
            _modalViewAnimation.start();
        }

        // The end callback clears both flags, tells the listener onClose and rebuilds the panel
        // through changeViewLayout. With the flags now false, that call parks the new panel just
        // off screen, ready for the next show.
        _modalViewAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _modalViewListener.onClose();
                _isHalfScreenUp = false;
                _isTotallyOpen = false;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                } else {
                    _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                }
                changeViewLayout(_currentDeviceOrientation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public boolean isVisible() {
        // True from the moment the panel is shown until hide finishes or a closing swipe. A fully
        // open panel also keeps this flag set.
        return _isHalfScreenUp;
    }

    public boolean isMoving() {
        // Reports only the last stored ObjectAnimator. The ViewPropertyAnimator runs from
        // extendMinimize and from the ACTION_MOVE snap-back are not tracked.
        if (_modalViewAnimation != null) {
            return _modalViewAnimation.isRunning();
        } else {
            return false;
        }
    }

    /**
     * Left empty, so this RelativeLayout never positions children of its own; the panel is laid
     * out by the container it was added to.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Route the touch event to the view being dragged
     *
     * @param event The MotionEvent.
     * @return true, should always return true
     */
    public boolean onModalViewTouch(MotionEvent event) {
        // Raw screen coordinates drive the margin drag because they do not shift as the panel
        // moves under the finger. The local getX and getY values are only compared with each other
        // to get a direction.
        final View view = _v;
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();


        // Masking drops the pointer-index bits so multi-touch variants match these cases; extra
        // pointers are ignored.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // The panel's params are FrameLayout params because it sits in the container
                // FrameLayout. Only the offset for the axis of the current orientation is
                // recorded.
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    _topSide = Y - lParams.topMargin;
                    _y1 = event.getY();

                } else {
                    _leftSide = X - lParams.leftMargin;
                    _x1 = event.getX();
                }
                if (_bottomReached) {
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            // Finger lifted: settle the panel. The margins set while dragging are zeroed, so the
            // translation animation chosen below decides where the panel rests, and the next
            // gesture starts with a fresh first-move decision.
            case MotionEvent.ACTION_UP:
                _firstMovement = true;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = 0;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    _y2 = event.getY();

                    // Any movement above 0.1 px counts as a swipe. Lifting at the exact press
                    // position changes nothing.
                    float diffY = Math.abs(_y2 - _y1);
                    if (diffY > 0.1) {
                        _modalViewAnimation = null;
                        // Downward swipe. A fully open panel returns to its resting offset and
                        // reports extentionChanged(false) when the options lock orientation while
                        // extended. A panel at rest slides off screen only when the options allow
                        // closing.
                        if (_y2 > _y1) {
                            //Il movimento è dall'alto verso il basso
                            if (_modalViewShowOptions != null) {
                                if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
                                    if (_isTotallyOpen) {
                                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height / 100 * (100 - _modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait)));
                                        _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                        if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                            _modalViewListener.extentionChanged(false);
                                        }
                                        _openCloseButton.setRotation(0);
                                        _isHalfScreenUp = true;
                                        _isTotallyOpen = false;
                                    } else {
                                        // Not closable: no animation is built, so the panel stays
                                        // at rest and no callback fires.
                                        if (_modalViewShowOptions.isClosable()) {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height);
                                            _openCloseButton.setRotation(0);
                                            _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                                _modalViewListener.extentionChanged(false);
                                            }
                                            _isHalfScreenUp = false;
                                            _isTotallyOpen = false;
                                            // onClose is reported at the swipe itself, before the
                                            // slide-out ends, and unlike hide the panel is not
                                            // rebuilt afterwards.
                                            _modalViewListener.onClose();
                                        }
                                    }
                                } else {
                                    if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
                                        if (_isTotallyOpen) {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), (_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                                            _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                                _modalViewListener.extentionChanged(false);
                                            }
                                            _openCloseButton.setRotation(0);
                                            _isHalfScreenUp = true;
                                            _isTotallyOpen = false;
                                        } else {
                                            if (_modalViewShowOptions.isClosable()) {
                                                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height);
                                                _openCloseButton.setRotation(0);
                                                _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                                if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                                    _modalViewListener.extentionChanged(false);
                                                }
                                                _isHalfScreenUp = false;
                                                _isTotallyOpen = false;
                                                _modalViewListener.onClose();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With no options, a downward swipe only brings a fully open panel
                                // back to half height and never closes it.
                                if (_isTotallyOpen) {
                                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height / 2);
                                    _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                    if(_modalViewShowOptions != null && _modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                        _modalViewListener.extentionChanged(false);
                                    }
                                    _openCloseButton.setRotation(0);
                                    _isHalfScreenUp = true;
                                    _isTotallyOpen = false;
                                }
                            }
                        } else if (_y1 > _y2) {
                            //Il movimento è dal basso verso l'alto
                            if (_modalViewShowOptions != null) {
                                // Upward swipe with a percentage size. An extensible panel at rest
                                // opens fully to translation 0, with the plain open colour and a
                                // turned arrow. A non-extensible one snaps back to its resting
                                // offset. An extensible one that is already open builds no
                                // animation.
                                if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
                                    if (_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Portrait) && !_isTotallyOpen) {
                                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), 0);
                                        _openCloseButton.setRotation(180);
                                        _v.setBackgroundColor(_openBackgroundColor);
                                        if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                            _modalViewListener.extentionChanged(true);
                                        }
                                        _isHalfScreenUp = true;
                                        _isTotallyOpen = true;
                                    } else if (!_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Portrait) && !_isTotallyOpen) {
                                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height / 100 * (100 - _modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait)));
                                        _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                        if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                            _modalViewListener.extentionChanged(false);
                                        }
                                        _openCloseButton.setRotation(0);
                                        _isHalfScreenUp = true;
                                        _isTotallyOpen = false;
                                    } else {
                                        if (!_isTotallyOpen) {
                                        }
                                    }
                                } else {
                                    // With a dp size, extensibility alone decides. An extensible
                                    // panel goes to full open even if it is already there;
                                    // otherwise it snaps back to the dp offset.
                                    if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
                                        if (_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Portrait)) {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), 0);
                                            _openCloseButton.setRotation(180);
                                            _v.setBackgroundColor(_openBackgroundColor);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                                _modalViewListener.extentionChanged(true);
                                            }
                                            _isHalfScreenUp = true;
                                            _isTotallyOpen = true;
                                        } else {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), (_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                                            _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                                _modalViewListener.extentionChanged(false);
                                            }
                                            _openCloseButton.setRotation(0);
                                            _isHalfScreenUp = true;
                                            _isTotallyOpen = false;
                                        }
                                    }
                                }
                            } else {
                                // No options: _isExtensible chooses between full open and half
                                // height.
                                if (_isExtensible) {
                                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), 0);
                                    _openCloseButton.setRotation(180);
                                    _v.setBackgroundColor(_openBackgroundColor);
                                    if(_modalViewShowOptions != null && _modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                        _modalViewListener.extentionChanged(true);
                                    }
                                    _isHalfScreenUp = true;
                                    _isTotallyOpen = true;
                                } else {
                                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY", _v.getY(), _height / 2);
                                    _v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
                                    if(_modalViewShowOptions != null && _modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Portrait)){
                                        _modalViewListener.extentionChanged(false);
                                    }
                                    _openCloseButton.setRotation(0);
                                    _isHalfScreenUp = true;
                                    _isTotallyOpen = false;
                                }
                            }
                        } else if (_y1 == _y2) {
                            //Motion Event ignorato
                        }
                        // Each branch only builds its animation; duration and easing are shared
                        // here. A null animation means the panel stays where it is.
                        if (_modalViewAnimation != null) {
                            _modalViewAnimation.setDuration(500);
                            _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                            _modalViewAnimation.start();
                        }
                    }
                } else {
                    // Landscape mirrors the portrait rules. The panel enters from the right, so a
                    // rightward swipe plays the downward role, back to rest or closed, and a
                    // leftward swipe plays the upward one, full open.
                    _x2 = event.getX();

                    float diffX = Math.abs(_x2 - _x1);
                    if (diffX >= 0.1) {
                        _modalViewAnimation = null;
                        // Rightward swipe: a fully open panel returns to rest. A panel at rest
                        // closes only when closable, with onClose reported straight away.
                        if (_x2 > _x1) {
                            //Movimento verso destra
                            if (_modalViewShowOptions != null) {
                                if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                                    if (_isTotallyOpen) {
                                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width / 100 * (100 - _modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape)));
                                        _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                        if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                            _modalViewListener.extentionChanged(false);
                                        }
                                        _openCloseButton.setRotation(270);
                                        _isHalfScreenUp = true;
                                        _isTotallyOpen = false;
                                    } else {
                                        if (_modalViewShowOptions.isClosable()) {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width);
                                            _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                                _modalViewListener.extentionChanged(false);
                                            }
                                            _openCloseButton.setRotation(270);
                                            _isHalfScreenUp = false;
                                            _isTotallyOpen = false;
                                            _modalViewListener.onClose();
                                        }
                                    }
                                } else {
                                    if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
                                        if (_isTotallyOpen) {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), (_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                                            _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                                _modalViewListener.extentionChanged(false);
                                            }
                                            _openCloseButton.setRotation(270);
                                            _isHalfScreenUp = true;
                                            _isTotallyOpen = false;
                                        } else {
                                            if (_modalViewShowOptions.isClosable()) {
                                                _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width);
                                                _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                                if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                                    _modalViewListener.extentionChanged(false);
                                                }
                                                _openCloseButton.setRotation(270);
                                                _isHalfScreenUp = false;
                                                _isTotallyOpen = false;
                                                _modalViewListener.onClose();
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (_isTotallyOpen) {
                                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width / 2);
                                    _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                    if(_modalViewShowOptions != null && _modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                        _modalViewListener.extentionChanged(false);
                                    }
                                    _openCloseButton.setRotation(270);
                                    _isHalfScreenUp = true;
                                    _isTotallyOpen = false;
                                }
                            }
                        } else if (_x1 > _x2) {
                            //Movimento verso sx
                            if (_modalViewShowOptions != null) {
                                // Leftward swipe: an extensible panel at rest opens fully with the
                                // arrow at 90, a non-extensible one snaps back to its offset, and
                                // one already open builds nothing.
                                if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                                    if (_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape) && !_isTotallyOpen) {
                                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), 0);
                                        _v.setBackgroundColor(_openBackgroundColor);
                                        if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                            _modalViewListener.extentionChanged(true);
                                        }
                                        _openCloseButton.setRotation(90);
                                        _isHalfScreenUp = true;
                                        _isTotallyOpen = true;
                                    } else if (!_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape) && !_isTotallyOpen) {
                                        _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width / 100 * (100 - _modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape)));
                                        _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                        if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                            _modalViewListener.extentionChanged(false);
                                        }
                                        _openCloseButton.setRotation(270);
                                        _isHalfScreenUp = true;
                                        _isTotallyOpen = false;
                                    } else {
                                        if (!_isTotallyOpen) {
                                        }
                                    }
                                } else {
                                    if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
                                        if (_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape) && !_isTotallyOpen) {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), 0);
                                            _v.setBackgroundColor(_openBackgroundColor);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                                _modalViewListener.extentionChanged(true);
                                            }
                                            _openCloseButton.setRotation(90);
                                            _isHalfScreenUp = true;
                                            _isTotallyOpen = true;
                                        } else if (!_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape) && !_isTotallyOpen) {
                                            _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), (_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                                            _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                            if(_modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                                _modalViewListener.extentionChanged(false);
                                            }
                                            _openCloseButton.setRotation(270);
                                            _isHalfScreenUp = true;
                                            _isTotallyOpen = false;
                                        } else {
                                            if (!_isTotallyOpen) {
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No options: _isExtensible chooses between full open and half
                                // width.
                                if (_isExtensible) {
                                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), 0);
                                    _v.setBackgroundColor(_openBackgroundColor);
                                    if(_modalViewShowOptions != null && _modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                        _modalViewListener.extentionChanged(true);
                                    }
                                    _openCloseButton.setRotation(90);
                                    _isHalfScreenUp = true;
                                    _isTotallyOpen = true;
                                } else {
                                    _modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX", _v.getX(), _width / 2);
                                    _v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
                                    if(_modalViewShowOptions != null && _modalViewShowOptions.isOrientationLockedWhenExtended(DeviceOrientation.Landscape)){
                                        _modalViewListener.extentionChanged(false);
                                    }
                                    _openCloseButton.setRotation(270);
                                    _isHalfScreenUp = true;
                                    _isTotallyOpen = false;
                                }
                            }
                        }
                        if (_modalViewAnimation != null) {
                            _modalViewAnimation.setDuration(500);
                            _modalViewAnimation.setInterpolator(new DecelerateInterpolator());
                            _modalViewAnimation.start();
                        }
                    }
                }
                _v.setX(_v.getX());
                _v.setY(_v.getY());
                // The bottom flag is reset, and if the gesture was moving the panel, content
                // scrolling is re-enabled. The check after the switch turns it off again when the
                // panel is only half up.
                _bottomReached = false;
                if (_moveModalView) {
                    _customScrollView.setScrollingEnabled(true);
                }
                break;

            // While dragging a fully open panel, the first move chooses the mode. In portrait a
            // first move below the press point drags the panel and one above scrolls the content.
            // In landscape a first move to the left of the press point drags the panel.
            case MotionEvent.ACTION_MOVE:
                float moveY = event.getY();
                float moveX = event.getX();
                if (_isTotallyOpen) {
                    if (_firstMovement) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            _moveModalView = (moveY > _y1);
                        } else {
                            _moveModalView = (_x1 > moveX);
                        }
                    }
                } else {
                    // At rest in landscape without extension, content scrolling is enabled and a
                    // one-shot touch listener is installed. On its first touch it replaces itself
                    // with the scroll view's own mOnTouchListener and returns false, so the event
                    // is not consumed. _moveModalView keeps its value here.
                    if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && _modalViewShowOptions != null && !_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape)) {
                        _customScrollView.setScrollingEnabled(true);
                        _customScrollView.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                v.setOnTouchListener(_customScrollView.mOnTouchListener);
                                return false;
                            }
                        });
                    } else {
                        // Every other panel at rest is dragged as a whole.
                        _moveModalView = true;
                    }
                }
                _firstMovement = false;

                // Dragging the panel: content scrolling is off and the margin on the active axis
                // follows the finger, limited by the options. Closable and extensible moves
                // freely. Closable only may not go above its start. Extensible only may move up
                // from rest, and when fully open may move down no further than the resting offset.
                // Neither, or no options, pins the margin to 0.
                if (_moveModalView) {
                    _customScrollView.setScrollingEnabled(false);
                    layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (_modalViewShowOptions != null) {
                            if ((_modalViewShowOptions.isClosable() && _modalViewShowOptions.isMakeExtensible(DeviceOrientation.Portrait))) {
                                // Example: pressing at raw Y 1000 with top margin 0 gives _topSide
                                // 1000. Moving to 1100 sets topMargin to 100, shifting the panel
                                // 100 px down on top of its translation.
                                layoutParams.topMargin = Y - _topSide;
                            } else {
                                if (_modalViewShowOptions.isClosable() && !_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Portrait)) {
                                    if ((Y - _topSide) > 0) {
                                        layoutParams.topMargin = Y - _topSide;
                                    } else {
                                        layoutParams.topMargin = 0;
                                    }
                                } else {
                                    if (!_modalViewShowOptions.isClosable() && _modalViewShowOptions.isMakeExtensible(DeviceOrientation.Portrait)) {
                                        if (!_isTotallyOpen) {
                                            if ((Y - _topSide) < 0) {
                                                layoutParams.topMargin = Y - _topSide;
                                            } else {
                                                layoutParams.topMargin = 0;
                                            }
                                        } else {
                                            //Sono gestiti 2 casi: il primo in cui la ModalView decide di estenderla tutta e non posso andare né verso l'altro né oltre la porzione di schermo stabilita
                                            if ((Y - _topSide) < 0) {
                                                layoutParams.topMargin = 0;
                                            } else {
                                                if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
                                                    // Cap for a percentage size: with _height 1920 and
                                                    // 40 percent the margin stops at 19 * 60 = 1140 px.
                                                    if ((Y - _topSide) > (_height / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait))))) {
                                                        layoutParams.topMargin = (_height / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait))));
                                                    } else {
                                                        layoutParams.topMargin = Y - _topSide;
                                                    }
                                                } else if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
                                                    // Same clamp for a dp size: with _height 1920, 480
                                                    // dpi and size 200 the cap is 1920 - 600 = 1320 px.
                                                    if ((Y - _topSide) > ((_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)))) {
                                                        layoutParams.topMargin = (_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT));
                                                    } else {
                                                        layoutParams.topMargin = Y - _topSide;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (!_modalViewShowOptions.isClosable() && !_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Portrait)) {
                                            layoutParams.topMargin = 0;
                                        }
                                    }
                                }
                            }
                        } else {
                            layoutParams.topMargin = 0;
                        }

                    } else {
                        if (_modalViewShowOptions != null) {
                            // Landscape uses the same four option combinations, applied to the
                            // left margin and the raw X offset.
                            if ((_modalViewShowOptions.isClosable() && _modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape))) {
                                layoutParams.leftMargin = X - _leftSide;
                            } else {
                                if (_modalViewShowOptions.isClosable() && !_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape)) {
                                    if ((X - _leftSide) > 0) {
                                        layoutParams.leftMargin = X - _leftSide;
                                    } else {
                                        layoutParams.leftMargin = 0;
                                    }
                                } else {
                                    if (!_modalViewShowOptions.isClosable() && _modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape)) {
                                        if (!_isTotallyOpen) {
                                            if ((X - _leftSide) < 0) {
                                                layoutParams.leftMargin = X - _leftSide;
                                            } else {
                                                layoutParams.leftMargin = 0;
                                            }
                                        } else {
                                            //Sono gestiti 2 casi: il primo in cui la ModalView decide di estenderla tutta e non posso andare né verso l'altro né oltre la porzione di schermo stabilita
                                            if ((X - _leftSide) < 0) {
                                                layoutParams.leftMargin = 0;
                                            } else {
                                                if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                                                    // Landscape cap for a percentage: with _width 1920
                                                    // and 30 percent the left margin stops at 19 * 70 =
                                                    // 1330 px.
                                                    if ((X - _leftSide) > (_width / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape))))) {
                                                        layoutParams.leftMargin = (_width / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape))));
                                                    } else {
                                                        layoutParams.leftMargin = X - _leftSide;
                                                    }
                                                } else if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
                                                    if ((X - _leftSide) > ((_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)))) {
                                                        layoutParams.leftMargin = (_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT));
                                                    } else {
                                                        layoutParams.leftMargin = X - _leftSide;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (!_modalViewShowOptions.isClosable() && !_modalViewShowOptions.isMakeExtensible(DeviceOrientation.Landscape)) {
                                            layoutParams.leftMargin = 0;
                                        }
                                    }
                                }
                            }
                        } else {
                            layoutParams.leftMargin = 0;
                        }

                    }
                    // Setting the params asks for a new layout with the changed margin.
                    view.setLayoutParams(layoutParams);
                    // A fully open panel whose Y has moved off 0 gets its translation animated
                    // back to 0 through ViewPropertyAnimator.
                    if (_isTotallyOpen) {
                        if (_v.getY() != 0) {
                            _v.animate().translationYBy(_v.getY()).translationY(0).start();
                        }
                    }
                }
                break;
        }

        // After every event the custom colour is put back on the shape layer, since the branches
        // above may have set a fresh dialog drawable.
        if(_v.getBackground() instanceof LayerDrawable && _changeBackroundColor) {
            LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
            final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
            shape.setColor(_color);
        }
        // While the panel is only half up, content scrolling stays off, so drags keep moving the
        // panel.
        if (_isHalfScreenUp && !_isTotallyOpen) {
            _customScrollView.setScrollingEnabled(false);
        }
        // The configured opacity is re-applied to any panel that is not fully open.
        if(!_isTotallyOpen) {
            if (_modalViewShowOptions != null) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    changeAlphaBackground(_modalViewShowOptions.getOpacity(DeviceOrientation.Portrait));
                } else {
                    changeAlphaBackground(_modalViewShowOptions.getOpacity(DeviceOrientation.Landscape));
                }
            }
        }
        // Redraws the host container. This call needs the container passed to the constructor to
        // be non-null.
        _viewDettaglio.invalidate();
        return true;
    }

    public void changeViewLayout(DeviceOrientation currentDeviceOrientation) {
        // Records the orientation that show(Object, ModalViewShowOptions) reads and that the
        // internal rebuilds pass back in. The button is detached first because it must have no
        // parent before it can be added to a newly inflated content layout.
        _currentDeviceOrientation = currentDeviceOrientation;
        //Rimuoviamo prima il button dal suo padre
        _containerScrollLayoutChild.removeView(_openCloseButton);
        // Screen values are re-read from the stored _metrics object before any offset below is
        // computed.
        _width = _metrics.widthPixels;
        _height = _metrics.heightPixels;
        _dpi = _metrics.densityDpi;
        _dpHeight = _metrics.ydpi;
        _dpWidth = _metrics.xdpi;
        // Two rebuild modes. After the first call, a half-up panel (fully open also sets that
        // flag) is re-inflated straight at its resting offset with visible content and the button
        // moved across. Otherwise, including on the first call, the new panel is parked just off
        // screen with the button hidden. In neither mode are the old content children carried
        // over.
        if (!_isFirstTime && _isHalfScreenUp) {
            //SetVisibilityBottone Chiudi ModalView&ProgressBar
            if (_modalViewShowOptions != null) {
                // Button visibility follows the options' extensibility for the new orientation, or
                // _isExtensible when no options were given.
                if (!_modalViewShowOptions.isMakeExtensible(currentDeviceOrientation)) {
                    _openCloseButton.setVisibility(View.GONE);
                } else {
                    _openCloseButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (!_isExtensible) {
                    _openCloseButton.setVisibility(View.GONE);
                } else {
                    _openCloseButton.setVisibility(View.VISIBLE);
                }
            }
            // Landscape: the old panel leaves the container, and a landscape one is inflated and
            // placed by setX at the resting offset, in the same percentage, dp, half-width order
            // as show.
            if (currentDeviceOrientation == DeviceOrientation.Landscape) {
                if (_viewDettaglio != null) {
                    _viewDettaglio.removeView(_v);
                }
                _v = (RelativeLayout) _inflater.inflate(R.layout.modal_view_landscape, this, false);
                _customScrollView = (ContainerScrollView) _v.findViewById(R.id.containerScrollViewLandscape);
                _containerScrollLayoutChild = (RelativeLayout)_v.findViewById(R.id.containerScrollLayoutChildLandscape);
                _customScrollView.setModalView(this);
                if (_modalViewShowOptions != null) {
                    if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
                        // setX stores x minus the view's left as translationX. With _width 1920
                        // and 30 percent the target is 1330 px.
                        _v.setX(_width / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Landscape))));
                    } else {
                        if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
                            _v.setX((_width - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Landscape) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                        }
                    }
                } else {
                    // No options: the rebuilt panel sits at half the width, 960 px on a 1920 px
                    // screen.
                    _v.setX(_width / 2);
                }
                if (_viewDettaglio != null) {
                    _viewDettaglio.addView(_v);
                }
                _containerScrollLayoutChild.setClickable(true);
                _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                if (_containerScrollLayoutChild != null) {
                    _containerScrollLayoutChild.addView(_openCloseButton);
                }
                _openCloseButton.setRotation(270);
                // The progress bar shows only when the options ask for it and hideProgressBar has
                // not run. This branch expects the landscape layout to contain
                // progress_bar_landscape, since findViewById is not null-checked here.
                if (_modalViewShowOptions != null) {
                    if (_modalViewShowOptions.isShowProgressBar()) {
                        if (!_hide) {
                            _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                            public void run() {
                                _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                        public void run() {
                            _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                        }
                    });
                }

            }
            else {
                // Portrait mirror: the rebuilt panel is placed by setY at the resting offset, half
                // the height by default, with the arrow at 0.
                if (currentDeviceOrientation == DeviceOrientation.Portrait) {
                    if (_viewDettaglio != null) {
                        _viewDettaglio.removeView(_v);
                    }
                    _v = (RelativeLayout) _inflater.inflate(R.layout.modal_view_portrait, this, false);
                    _customScrollView = (ContainerScrollView) _v.findViewById(R.id.containerScrollViewPortrait);
                    _containerScrollLayoutChild = (RelativeLayout)_v.findViewById(R.id.containerScrollLayoutChildPortrait);
                    _customScrollView.setModalView(this);
                    if (_modalViewShowOptions != null) {
                        if (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
                            _v.setY(_height / 100 * ((100) - (_modalViewShowOptions.getViewSizePerc(DeviceOrientation.Portrait))));
                        } else {
                            if (_modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
                                _v.setY((_height - _modalViewShowOptions.getViewSizeDp(DeviceOrientation.Portrait) * (_dpi / DisplayMetrics.DENSITY_DEFAULT)));
                            }
                        }
                    } else {
                        // No options: the rebuilt panel sits at half the height.
                        _v.setY(_height / 2);
                    }
                    if (_viewDettaglio != null) {
                        _viewDettaglio.addView(_v);
                    }
                    _containerScrollLayoutChild.setClickable(true);
                    _containerScrollLayoutChild.setVisibility(View.VISIBLE);
                    if (_containerScrollLayoutChild != null) {
                        _containerScrollLayoutChild.addView(_openCloseButton);
                    }
                    _openCloseButton.setRotation(0);
                    if (_modalViewShowOptions != null) {
                        if (_modalViewShowOptions.isShowProgressBar()) {
                            if (!_hide) {
                                _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                    public void run() {
                                        _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                    public void run() {
                                        _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                            public void run() {
                                _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

            // Raises the button above its siblings in the content layout, so it is drawn over them
            // and reached first by touches.
            _openCloseButton.bringToFront();
        } else {
            // Off-screen mode: the button stays hidden until a later rebuild at rest shows it.
            _openCloseButton.setVisibility(View.GONE);
            if (currentDeviceOrientation == DeviceOrientation.Landscape) {
                if (_viewDettaglio != null) {
                    _viewDettaglio.removeView(_v);
                }
                _v = (RelativeLayout) _inflater.inflate(R.layout.modal_view_landscape, this, false);
                _customScrollView = (ContainerScrollView) _v.findViewById(R.id.containerScrollViewLandscape);
                _containerScrollLayoutChild = (RelativeLayout)_v.findViewById(R.id.containerScrollLayoutChildLandscape);
                _customScrollView.setModalView(this);
                // Parked at the right edge, where show's slide-in starts.
                _v.setX(_width);
                _openCloseButton.setRotation(270);
                if (_viewDettaglio != null) {
                    _viewDettaglio.addView(_v);
                }
                // When the options request a progress bar but hideProgressBar has run, nothing is
                // posted here, so the bar keeps the visibility it was inflated with.
                if (_modalViewShowOptions != null) {
                    if (_modalViewShowOptions.isShowProgressBar()) {
                        if (!_hide) {
                            _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } else {
                        _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                            public void run() {
                                _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    _v.findViewById(R.id.progress_bar_landscape).post(new Runnable() {
                        public void run() {
                            _v.findViewById(R.id.progress_bar_landscape).setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                if (currentDeviceOrientation == DeviceOrientation.Portrait) {
                    if (_viewDettaglio != null) {
                        _viewDettaglio.removeView(_v);
                    }
                    _v = (RelativeLayout) _inflater.inflate(R.layout.modal_view_portrait, this, false);
                    _customScrollView = (ContainerScrollView) _v.findViewById(R.id.containerScrollViewPortrait);
                    _containerScrollLayoutChild = (RelativeLayout)_v.findViewById(R.id.containerScrollLayoutChildPortrait);
                    _customScrollView.setModalView(this);
                    // Parked just below the bottom edge, where show's slide-in starts.
                    _v.setY(_height);
                    _openCloseButton.setRotation(0);
                    if (_viewDettaglio != null) {
                        _viewDettaglio.addView(_v);
                    }
                    if (_modalViewShowOptions != null) {
                        if (_modalViewShowOptions.isShowProgressBar()) {
                            if (!_hide) {
                                _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                    public void run() {
                                        _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } else {
                            _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                                public void run() {
                                    _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        _v.findViewById(R.id.progress_bar_portrait).post(new Runnable() {
                            public void run() {
                                _v.findViewById(R.id.progress_bar_portrait).setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

        }
        // The fresh panel's layered background gets the custom colour again.
        if (_changeBackroundColor) {
            LayerDrawable bgDrawable = (LayerDrawable) _v.getBackground();
            final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape);
            shape.setColor(_color);
        }
        // From now on a call may take the rebuild-at-rest mode.
        _isFirstTime = false;
        // The new scroll view has to be wired to this object again, or the scroll callbacks stop
        // arriving.
        _customScrollView.setScrollViewListener(this);
    }

    @Override
    public void onTopReached() {
        // Content scrolled back to the top. Scrolling is switched to the value of _moveModalView,
        // and the bottom flag is cleared.
        _customScrollView.setScrollingEnabled(_moveModalView);
        _bottomReached = false;
    }

    @Override
    public void onBottomReached() {
        // Set when the content reaches its end; cleared by onTopReached and on every ACTION_UP.
        _bottomReached = true;
    }

    @Override
    public void onMiddle() {
        // Mid-scroll, a panel at rest keeps content scrolling off, the same rule the touch handler
        // applies after each event.
        if (_isHalfScreenUp && !_isTotallyOpen) {
            _customScrollView.setScrollingEnabled(false);
        }
    }
}
