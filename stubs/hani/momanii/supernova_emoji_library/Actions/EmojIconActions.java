// Stand-in for the SuperNova emoji library's controller: an emoji popup toggled by a button,
// and a soft-keyboard open/close listener.
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {

    public interface KeyboardListener {
        void onKeyboardOpen();

        void onKeyboardClose();
    }

    /**
     * A fixed list of 28 entries shown in one grid, where the library offers a full emoji set
     * split into category pages.
     */
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE09",
            "\uD83D\uDE1C", "\uD83E\uDD14", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21",
            "\uD83D\uDE31", "\uD83D\uDE34", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F",
            "\uD83D\uDCAA", "\u270C\uFE0F", "\u2764\uFE0F", "\uD83D\uDD25", "\uD83C\uDF89", "\uD83C\uDFC6",
            "\uD83C\uDFCF", "\u26BD", "\uD83D\uDCAF", "\u2B50"
    };

    private final Context context;
    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView button;
    private KeyboardListener keyboardListener;
    private PopupWindow popup;
    private boolean keyboardOpen;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView button) {
        this.context = context;
        this.rootView = rootView;
        this.editText = editText;
        this.button = button;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    /** From now on the button opens and closes the emoji popup. */
    public void ShowEmojIcon() {
        // Each tap only toggles the popup; the library also swaps the button's icon between its
        // smiley and keyboard images, which this stub never does.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                } else {
                    showPopup();
                }
            }
        });
    }

    private void showPopup() {
        if (popup == null) {
            GridLayout grid = new GridLayout(context);
            grid.setColumnCount(7);
            int pad = dp(6);
            grid.setPadding(pad, pad, pad, pad);
            for (final String emoji : EMOJI) {
                TextView item = new TextView(context);
                item.setText(emoji);
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                item.setGravity(Gravity.CENTER);
                item.setPadding(pad, pad, pad, pad);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        insert(emoji);
                    }
                });
                grid.addView(item);
            }
            // Built once on the first tap and then reused; it is placed just above the button
            // (below it if that would run off the top) instead of over the soft keyboard's space
            // as in the library.
            popup = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popup.setOutsideTouchable(false);
        }
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] loc = new int[2];
        button.getLocationInWindow(loc);
        int y = loc[1] - content.getMeasuredHeight();
        if (y < 0) {
            y = loc[1] + button.getHeight();
        }
        popup.showAtLocation(rootView, Gravity.TOP | Gravity.START, 0, y);
    }

    /** Puts the emoji in place of the selection (or at the cursor) and moves the cursor after it. */
    private void insert(String emoji) {
        Editable text = editText.getText();
        if (text == null) {
            editText.setText(emoji);
            editText.setSelection(emoji.length());
            return;
        }
        int a = editText.getSelectionStart();
        int b = editText.getSelectionEnd();
        if (a < 0 || b < 0) {
            a = b = text.length();
        }
        int start = Math.min(a, b);
        text.replace(start, Math.max(a, b), emoji);
        editText.setSelection(start + emoji.length());
    }

    /** The keyboard counts as open while more than 15% of the window's height is hidden below the visible frame. */
    private void checkKeyboard() {
        int total = rootView.getRootView().getHeight();
        if (total <= 0) {
            return;
        }
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        if (r.bottom <= 0) {
            return;
        }
        boolean open = total - r.bottom > total * 0.15f;
        if (open == keyboardOpen) {
            return;
        }
        keyboardOpen = open;
        if (keyboardListener != null) {
            if (open) {
                keyboardListener.onKeyboardOpen();
            } else {
                keyboardListener.onKeyboardClose();
            }
        }
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
