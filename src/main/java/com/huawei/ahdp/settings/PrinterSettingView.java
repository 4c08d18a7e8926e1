/*
 * A plus/minus number field that keeps an integer between 1 and 9999. currentValue holds the
 * accepted number: each button press moves it by one and writes it into the EditText. Each text
 * change is parsed and clamped in onTextChanged, and clamping rewrites the text. A button disables
 * itself when pressed at its bound, and afterTextChanged enables it again once the value moves
 * away. setEnabled switches all three children and dims them.
 */
package com.huawei.ahdp.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.huawei.ahdp.core.R;

import java.util.Locale;

public class PrinterSettingView extends LinearLayout implements View.OnClickListener, TextWatcher {
    /**
     * Both bounds are inclusive, and currentValue starts at the minimum.
     */
    private int minValue = 1;
    private int maxValue = 9999;
    private int currentValue = 1;
    private TextView plusView;
    private TextView minusView;
    private EditText inputView;

    /**
     * Default constructor for PrinterSettingView.
     *
     * @param context is the context
     * @param attrs is the AttributeSet
     */
    public PrinterSettingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        LayoutInflater.from(context).inflate(R.layout.add_sub_layout, this);
        plusView = (TextView) findViewById(R.id.ic_plus);
        minusView = (TextView) findViewById(R.id.ic_minus);
        inputView = (EditText) findViewById(R.id.et_input);
        plusView.setOnClickListener(this);
        minusView.setOnClickListener(this);
        inputView.clearFocus();
        inputView.addTextChangedListener(this);
        // The watcher is already attached, so this setText runs onTextChanged, which parses "1"
        // and keeps currentValue at 1.
        inputView.setText(formatValue(minValue));
    }

    private String formatValue(int value) {
        return String.format(Locale.getDefault(), "%d", value);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Re-enables a button that was disabled at its bound once the value has moved away from
        // that bound.
        if (currentValue > minValue) {
            minusView.setEnabled(true);
        }
        if (currentValue < maxValue) {
            plusView.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ic_plus) {
            // At 9999, a plus press only disables plus. A minus press then gives 9998, and the
            // text change enables plus again.
            if (currentValue < maxValue) {
                currentValue++;
                inputView.setText(formatValue(currentValue));
            } else {
                plusView.setEnabled(false);
            }
        } else if (id == R.id.ic_minus) {
            if (currentValue > minValue) {
                currentValue--;
                inputView.setText(formatValue(currentValue));
            } else {
                minusView.setEnabled(false);
            }
        } else if (id == R.id.et_input) {
            // Moves the cursor after the last character of the input.
            inputView.setSelection(inputView.getText().toString().length());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int value;
        try {
            // An empty field or text such as "-" fails to parse. That shows a toast and resets the
            // text to "1", and the nested onTextChanged then accepts 1.
            value = Integer.parseInt(inputView.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "exception", Toast.LENGTH_SHORT).show();
            inputView.setText("" + minValue);
            value = minValue;
        }

        // Typing 0 or -5 resets to 1. Typing 12345 sets 9999 and rewrites the text; the nested
        // call parses 9999, finds it in range and stops.
        if (value < minValue) {
            currentValue = minValue;
            inputView.setText("" + minValue);
        } else if (value > maxValue) {
            currentValue = maxValue;
            inputView.setText("" + currentValue);
        } else {
            currentValue = value;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        plusView.setEnabled(enabled);
        minusView.setEnabled(enabled);
        inputView.setEnabled(enabled);

        // Disabled children are drawn at 30% opacity; enabled ones are fully opaque.
        plusView.setAlpha(enabled ? 1.0f : 0.3f);
        minusView.setAlpha(enabled ? 1.0f : 0.3f);
        inputView.setAlpha(enabled ? 1.0f : 0.3f);
    }
}
