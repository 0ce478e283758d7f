/*
 * Runs an interactive keyboard tutorial in which an intro scene transitions in and the user is
 * then guided through steps shown as full-screen popups over contentFrame. Input-method state
 * reaches the activity through EventBus events. onCreate registers keyboard-visibility and key
 * listeners and calls showScene, whose transition runs run() as its enter action; run() wires the
 * scene's buttons and opens the soft keyboard. IME start, sticker selection, image commit and the
 * send button each advance currentScreen through showScreen or showScreenDelayed. Shared boolean
 * flags decide which event may advance the flow, and losing window focus parks the shown step in
 * pendingScreen until focus returns.
 */
package com.norvenia.photolab.sdkeyboard.activities.tutorial;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.sdkeyboard.activities.KbdBaseActivity;
import com.norvenia.photolab.sdkeyboard.utils.KbdUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.CustomBounceInterpolator;
import com.norvenia.stickers.utils.UtilsCommon;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.TutorialLayoutListener;

/**
 * Implements Runnable so the activity itself can be the enter action of the tutorial scene; run()
 * executes once showScene's transition has put that layout into contentFrame.
 */
public class SdKbdTutorialActivity extends KbdBaseActivity implements Runnable {

    /**
     * Owns the idle timer that reshows the ENTER_TEXT_2 hint; touches, text edits, focus changes,
     * popup dismissals and showScreenDelayed all restart it.
     */
    public final EnterTextBehavior enterTextBehavior = new EnterTextBehavior();
    /**
     * Step hidden when the window lost focus, reshown when focus returns; showScreen clears it.
     */
    public KbdTutorialLayout.Screen pendingScreen;
    /**
     * Step shown or about to be shown; it decides help-button visibility, what the help button
     * reshows and the stepId logged on close.
     */
    public KbdTutorialLayout.Screen currentScreen;
    /**
     * Stays null when registering the visibility listener threw, so onDestroy checks it before
     * unregistering.
     */
    public SimpleUnregistrar keyboardUnregistrar;
    /**
     * Open step popup or null; its dismiss listener resets this, so every dismissal path clears
     * it.
     */
    public PopupWindow popup;
    public KeyListenerFrameLayout contentFrame;
    /**
     * Set once an IME start event has shown TAP_TO_COPY, so later start events are ignored until
     * an IME finish event clears it.
     */
    public boolean imeStartHandled;
    public boolean stickerSelected;
    public boolean keyboardShown;
    /**
     * Set when the image is sent; from then on IME finish events and focus changes no longer alter
     * the steps while FINISH is pending or shown.
     */
    public boolean finishing;
    /**
     * When true, an IME start event during the intro posts no switch request.
     */
    public boolean noOtherIme;
    /**
     * True from showScene until one second after the keyboard first opens; meanwhile an IME start
     * event only requests an IME switch instead of starting the steps.
     */
    public boolean sceneShown;
    /**
     * Lets the one-second ENTER_TEXT_2 timer in the visibility listener be posted only once per
     * run() call, which resets it.
     */
    public boolean keyboardDelayScheduled;

    public static final int DEFAULT_VALUE = 0;
    // The intro scene, logged as step 0 before the first Screen.
    public static final int INITIAL_STEP = 0;

    @Override
    public final int getLayoutId() {
        return R.layout.sd_kbd_activity_tutorial;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch counts as activity and pushes the ENTER_TEXT_2 hint another three seconds back
        // before the event is dispatched normally.
        EnterTextBehavior.reschedule(enterTextBehavior);
        return super.dispatchTouchEvent(ev);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(KbdImeStartInputView event) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }

        if (imeStartHandled)
            return;

        // Still in the intro, so the step flow does not start here.
        if (sceneShown) {
            if (!noOtherIme)
                EventBus.getDefault().post(new KbdImeSwitchEvent());
            return;
        }

        imeStartHandled = true;

        showScreen(KbdTutorialLayout.Screen.TAP_TO_COPY);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(KbdImeFinishInputView event) {
        // Once finishing is set this handler does nothing. Otherwise the flow falls back to text
        // entry without showing a popup: flags reset so the next start and sticker events act
        // again, and if a popup was open its dismiss listener starts the hint timer, which later
        // shows ENTER_TEXT_2 if the keyboard is still up.
        if (UtilsCommon.isDestroyed(this) || finishing)
            return;

        imeStartHandled = stickerSelected = finishing = false;
        currentScreen = KbdTutorialLayout.Screen.ENTER_TEXT_2;
        dismissPopup();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(KbdImeStickerSelectedEvent event) {
        // Only the first sticker selection counts; TAP_OK appears three seconds later.
        if (UtilsCommon.isDestroyed(this) || stickerSelected)
            return;
        stickerSelected = true;

        showScreenDelayed(KbdTutorialLayout.Screen.TAP_OK, 3000L);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noOtherIme = KbdUtils.noOtherImeSupportsSwitch(this);

        contentFrame = (KeyListenerFrameLayout) findViewById(R.id.content_frame);
        // Any key event on the frame closes the step popup; returning false leaves the key
        // unconsumed so it still reaches its target.
        contentFrame.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (!UtilsCommon.isDestroyed(SdKbdTutorialActivity.this))
                    dismissPopup();
                return false;
            }
        });

        {
            // Keeps keyboardShown current for the help button. The first opening after run() waits
            // one second, clears sceneShown so IME start events begin the steps, and shows
            // ENTER_TEXT_2.
            final KeyboardVisibilityEventListener listener = new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (UtilsCommon.isDestroyed(SdKbdTutorialActivity.this)) return;

                    keyboardShown = isOpen;
                    updateHelpButton();

                    if (isOpen && !keyboardDelayScheduled) {
                        // keyboard open started
                        keyboardDelayScheduled = true;
                        contentFrame.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (UtilsCommon.isDestroyed(SdKbdTutorialActivity.this))
                                    return;
                                sceneShown = false;
                                showScreen(KbdTutorialLayout.Screen.ENTER_TEXT_2);
                            }
                        }, 1000);
                    }
                }
            };
            SimpleUnregistrar unregistrar = null;
            // A registration failure is only logged; keyboardShown then stays false, so the help
            // button and the idle hint never show.
            try {
                unregistrar = (SimpleUnregistrar) KeyboardVisibilityEvent.INSTANCE.registerEventListener(SdKbdTutorialActivity.this, listener);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            keyboardUnregistrar = unregistrar;

            ViewTreeObserver vto = contentFrame.getViewTreeObserver();
            if (vto != null && vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new TutorialLayoutListener(SdKbdTutorialActivity.this));
            }
        }

        showScene();
    }

    /**
     * Enter action of the tutorial scene, so the views looked up here are those of the scene
     * layout. It wires the close, help, image-commit and send handlers, then opens the keyboard on
     * the edit field.
     */
    @Override
    public final void run() {
        if (UtilsCommon.isDestroyed(this))
            return;

        findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDestroyed(SdKbdTutorialActivity.this)) {
                    return;
                }
                // Logs a skip with the step reached, then leaves the tutorial.
                onClose(true);
                finish();
            }
        });

        findViewById(R.id.control_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help reshows the current step, and only when no popup is already open.
                if (!UtilsCommon.isDestroyed(SdKbdTutorialActivity.this)
                        && popup == null && currentScreen != null) {
                    showScreen(currentScreen);
                }
            }
        });

        final ImageView iconView = (ImageView) findViewById(android.R.id.icon);
        final ImageView icon1View = (ImageView) findViewById(android.R.id.icon1);
        final ImageView button1 = (ImageView) findViewById(android.R.id.button2);
        final TutorialImageEditText editText = (TutorialImageEditText) findViewById(android.R.id.edit);
        editText.setOnCommitContentListener(new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(@NonNull InputContentInfoCompat inputContentInfo, int flags, @Nullable Bundle opts) {
                // On API 25+ with the read-grant flag, inputContentInfo.requestPermission() is called before the
                // URI is loaded. If it throws, false reports the content as not accepted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    try {
                        inputContentInfo.requestPermission();
                    } catch (Exception ignored) {
                        return false;
                    }
                }

                // The committed image goes into both views: iconView shows it as a preview beside
                // the send button while the edit field is hidden by alpha 0, and icon1View,
                // cleared and kept GONE, is loaded without animation for the send animation.
                // TAP_TO_SEND follows one second later.
                final RequestManager glide = Glide.with(SdKbdTutorialActivity.this);
                Uri uri = inputContentInfo.getContentUri();
                iconView.setVisibility(View.VISIBLE);
                button1.setVisibility(View.VISIBLE);
                editText.setAlpha(0f);
                glide.clear(icon1View);
                icon1View.setVisibility(View.GONE);
                glide.load(uri).into(iconView);
                glide.load(uri).dontAnimate().into(icon1View);

                showScreenDelayed(KbdTutorialLayout.Screen.TAP_TO_SEND, 1000L);
                // true tells the IME the content was accepted.
                return true;
            }
        });
        // Each edit restarts the ENTER_TEXT_2 hint timer.
        editText.addTextChangedListener(enterTextBehavior.textWatcher);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDestroyed(SdKbdTutorialActivity.this)) {
                    return;
                }

                // Clears the preview and restores the edit field before the send animation.
                iconView.setImageDrawable(null);
                iconView.setVisibility(View.GONE);
                button1.setVisibility(View.GONE);
                editText.setAlpha(1f);
                if (v == button1) {
                    // icon1View rises from 200 dp below into place while fading in over 500 ms;
                    // finishing then freezes the flow and FINISH appears one second later.
                    icon1View.setAlpha(0f);
                    icon1View.setTranslationY(UtilsCommon.dpToPx(200));
                    icon1View.setVisibility(View.VISIBLE);
                    icon1View.animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setDuration(500L)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                    finishing = true;
                    showScreenDelayed(KbdTutorialLayout.Screen.FINISH, 1000L);
                } else {
                    stickerSelected = false;
                    showScreen(KbdTutorialLayout.Screen.TAP_TO_COPY);
                }
            }
        });

        // Lets the next keyboard opening schedule ENTER_TEXT_2 again.
        keyboardDelayScheduled = false;

        Utils.showSoftKeyboard(this, editText);
    }

    /**
     * Replaces any open popup with a full-screen KbdTutorialLayout for screen and logs it with
     * stepId set to ordinal plus one, keeping 0 for the intro scene; a screen with ordinal 2 logs
     * stepId 3. The old popup is dismissed before currentScreen changes, so its dismiss listener
     * still sees the previous step.
     */
    public final void showScreen(KbdTutorialLayout.Screen screen) {
        if (UtilsCommon.isDestroyed(this)) {
            return;
        }

        pendingScreen = null;

        dismissPopup();

        currentScreen = screen;

        VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(this);
        EventParams.Builder params = EventParams.newBuilder();
        params.putInt(screen.ordinal() + 1, "stepId");
        params.putString("stepName", currentScreen.name());
        analyticManager.logEvent("toonme_kbd_tutorial_shown_step", params.build(), false);

        View contentView = new KbdTutorialLayout(this, contentFrame, screen);
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Hint steps are neither focusable nor touchable, so touches pass through to the activity,
        // and an outside touch dismisses them. FINISH keeps the focus requested in the constructor
        // and is left through its own close button, logged with skipped false.
        if (screen != KbdTutorialLayout.Screen.FINISH) {
            popupWindow.setFocusable(false);
            popupWindow.setTouchable(false);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        // 'Outside' tapped
                        dismissPopup();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            contentView.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose(false);
                    finish();
                }
            });
        }

        popupWindow.setAnimationStyle(R.style.fade_animation);

        // The popup never takes the input method, so showing it leaves the keyboard alone.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(contentFrame, Gravity.TOP, 0, 0);

        popup = popupWindow;

        // Each dismissal clears popup, restarts the hint timer and refreshes the help button.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
                EnterTextBehavior.reschedule(enterTextBehavior);
                updateHelpButton();
            }
        });

        updateHelpButton();
    }

    /**
     * Help shows only with no popup, a current step and the keyboard open. Scale resets to 1 on
     * each call, and only a change from GONE to visible bounces it down to 0.6 over one second.
     */
    public final void updateHelpButton() {
        if (UtilsCommon.isDestroyed(this)) return;
        View view = findViewById(R.id.control_help);
        if (view == null) {
            return;
        }

        boolean visible = popup == null && currentScreen != null && keyboardShown;
        boolean startAnimation = visible && view.getVisibility() == View.GONE;

        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setScaleX(1);
        view.setScaleY(1);
        if (startAnimation) {
            view.animate()
                    .scaleX(0.6f)
                    .scaleY(0.6f)
                    .setDuration(1000L)
                    .setInterpolator(new CustomBounceInterpolator());
        }
    }

    /**
     * Idle hint for ENTER_TEXT_2: while that step is current and no popup is open, three seconds
     * without touch, typing or focus change reshows its popup.
     */
    public class EnterTextBehavior {

        public final Runnable delayedRunnable = new Runnable() {
            @Override
            public void run() {
                SdKbdTutorialActivity activity = getOuterActivity();
                if (!UtilsCommon.isDestroyed(activity) && activity.contentFrame != null) {
                    // Conditions are checked again when the timer fires, since the step, popup or
                    // keyboard may have changed during the wait; the keyboard must also be open.
                    boolean show =
                            activity.currentScreen == KbdTutorialLayout.Screen.ENTER_TEXT_2
                            && activity.popup == null;
                    if (show && activity.keyboardShown) {
                        activity.showScreen(KbdTutorialLayout.Screen.ENTER_TEXT_2);
                    }
                }
            }
        };

        public final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EnterTextBehavior.reschedule(EnterTextBehavior.this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // Restarts the delayed ENTER_TEXT_2 hint while that step is waiting without a popup
        public static void reschedule(EnterTextBehavior b) {
            SdKbdTutorialActivity activity = b.getOuterActivity();
            if (!UtilsCommon.isDestroyed(activity) && activity.contentFrame != null) {
                boolean show =
                        activity.currentScreen == KbdTutorialLayout.Screen.ENTER_TEXT_2
                                && activity.popup == null;
                if (show) {
                    // Removing first keeps at most one pending runnable, so the hint lands three
                    // seconds after the latest call: touches at 0 s and 2 s show it at 5 s.
                    activity.contentFrame.removeCallbacks(b.delayedRunnable);
                    activity.contentFrame.postDelayed(b.delayedRunnable, 3000L);
                }
            }
        }

        private SdKbdTutorialActivity getOuterActivity() {
            return SdKbdTutorialActivity.this;
        }
    }

    @Override
    public final void setResultCode(int noop) {
        // Ignores the argument and always passes -1, the value of Activity.RESULT_OK.
        super.setResultCode(-1);
    }

    @Override
    public final void onClose(boolean skipped) {
        // Before any step has been shown, stepId is 0 and stepName null.
        int stepId = 0;
        String stepName = null;
        if (currentScreen != null) {
            stepId = currentScreen.ordinal() + 1;
            stepName = currentScreen.name();
        }

        VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(this);
        EventParams.Builder params = EventParams.newBuilder();
        params.putInt(stepId, "stepId");
        params.putString("stepName", stepName);
        analyticManager.logEvent("toonme_kbd_tutorial_skip", params.build(), false);
    }

    /**
     * Returns whether a popup was open; dismiss() fires the dismiss listener, which sets popup to
     * null.
     */
    public final boolean dismissPopup() {
        if (popup != null) {
            popup.dismiss();
            updateHelpButton();
            return true;
        }
        return false;
    }

    @Override
    public final void onDestroy() {
        SimpleUnregistrar ku = keyboardUnregistrar;
        if (ku != null) {
            ku.unregister();
        }
        // Closes any open step popup before the activity is torn down.
        dismissPopup();

        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        TutorialImageEditText et = (TutorialImageEditText) findViewById(android.R.id.edit);
        if (et != null) {
            // Reopens the keyboard on the edit field whenever the activity returns to the
            // foreground.
            Utils.showSoftKeyboard(this, et);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Once the send has started, focus changes leave the flow alone.
        if (finishing) return;

        EnterTextBehavior.reschedule(enterTextBehavior);

        if (hasFocus) {
            if (pendingScreen != null && popup == null) {
                showScreen(pendingScreen);
            }
        } else {
            // Losing focus hides the open step and parks it; regaining focus reshows it if no
            // popup has appeared meanwhile.
            if (dismissPopup() && currentScreen != null) {
                pendingScreen = currentScreen;
            }
        }
    }

    public final void showScene() {

        // Logs the intro as stepId 0, marks sceneShown, then after one second transitions
        // contentFrame to the scene layout, which runs run().
        VMAnalyticManager analyticManager = AnalyticsWrapper.getAnalyticManager(this);
        EventParams.Builder params = EventParams.newBuilder();
        params.putInt(0, "stepId");
        analyticManager.logEvent("toonme_kbd_tutorial_shown_step", params.build(), false);

        sceneShown = true;
        final Scene scene = Scene.getSceneForLayout(contentFrame, R.layout.sd_kbd_tutorial_scene2, this);
        scene.setEnterAction(this);
        contentFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isDestroyed(SdKbdTutorialActivity.this))
                    return;
                TransitionManager.go(scene);
            }
        }, 1000);
    }

    public final void showScreenDelayed(final KbdTutorialLayout.Screen screen, long delay) {
        // The timer restarts while currentScreen is still the old step. Setting currentScreen at
        // once makes a pending ENTER_TEXT_2 hint find a different step and not show, and lets the
        // help button use the new step during the delay. The late showScreen call checks for
        // destruction itself.
        EnterTextBehavior.reschedule(enterTextBehavior);
        currentScreen = screen;
        contentFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                showScreen(screen);
            }
        }, delay);
    }
}
