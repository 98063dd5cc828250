/*
 * Builds the dial pad's keys in code once the layout's own children exist. It creates a vertical
 * block of button rows, each key a Button taking an equal share of its row, and inserts the block
 * into this vertical LinearLayout. Every key writes directly into the EditText found by id, so
 * without password_field in the layout the keys do nothing.
 */
package com.aldemex.common;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.aldemex.R;

/**
 * The dial pad of the alert_dialpad layout. The layout gives it two children, the number field
 * (password_field) and the call button (btnCall); once inflated it puts the keys between them: a
 * 4x3 grid 1-9, *, 0, # whose keys append their character to the field, and a delete key that
 * removes the field's last character.
 */
public class KeyboardView extends LinearLayout {

    private static final String TAG = "KeyboardView";

    /**
     * Read row by row from top to bottom; each inner array becomes one horizontal row with one
     * equal-width key per entry.
     */
    private static final String[][] KEYS = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"},
            {"*", "0", "#"}
    };

    private static final String DELETE_KEY = "\u232B";

    private EditText passwordField;

    public KeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up here rather than in a constructor, because children declared in XML exist only
        // once inflation has finished.
        passwordField = (EditText) findViewById(R.id.password_field);
        if (passwordField == null) {
            Log.e(TAG, "password_field missing in the dial pad layout");
        }

        LinearLayout keys = new LinearLayout(getContext());
        keys.setOrientation(VERTICAL);
        for (int i = 0; i < KEYS.length; i++) {
            LinearLayout row = newRow();
            for (int j = 0; j < KEYS[i].length; j++) {
                final String key = KEYS[i][j];
                Button button = newKey(key);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (passwordField != null) {
                            // append always adds at the end of the text, wherever the cursor is.
                            passwordField.append(key);
                        }
                    }
                });
                row.addView(button);
            }
            keys.addView(row);
        }

        LinearLayout deleteRow = newRow();
        Button btnDelete = newKey(DELETE_KEY);
        // The label is a symbol, so accessibility services read this description instead.
        btnDelete.setContentDescription("DEL");
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordField != null) {
                    Editable text = passwordField.getText();
                    // Guards the empty field, where delete(-1, 0) would throw. For example, with
                    // "12" it deletes the range 1 to 2 and leaves "1".
                    if (text.length() > 0) {
                        text.delete(text.length() - 1, text.length());
                    }
                }
            }
        });
        deleteRow.addView(btnDelete);
        keys.addView(deleteRow);

        // Between the field and the call button when the call button is a direct child, else at
        // the end.
        View btnCall = findViewById(R.id.btnCall);
        // Inserting at the call button's index pushes the button down one place: with the field at
        // 0 and the button at 1, the keys take index 1 and the button moves to 2.
        int index = btnCall != null ? indexOfChild(btnCall) : -1;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (index >= 0) {
            addView(keys, index, params);
        } else {
            addView(keys, params);
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private Button newKey(String key) {
        Button button = new Button(getContext());
        button.setText(key);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // Width 0 with weight 1 gives each key an equal share of its row: a third in the grid
        // rows, the whole row for the delete key.
        button.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }
}
