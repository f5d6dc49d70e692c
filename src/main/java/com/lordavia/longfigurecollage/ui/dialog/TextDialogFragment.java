/*
 * Builds the editor in code inside a scroll view: a text field, a row of colour swatches, a size
 * bar with its label and two rows of alignment choices, all seeded from the arguments. Swatch taps
 * change the color field and redraw every swatch. OK reads the current widgets, packs them into a
 * g and passes it to the parent fragment's addText or updateTextConfig, chosen by the parent's
 * type. Any other parent means OK only closes the dialog.
 */
package com.lordavia.longfigurecollage.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.xiaopo.flying.puzzle.g;

/**
 * Edits a text, its colour, size and alignment; OK hands a new text config to the parent editor.
 */
public class TextDialogFragment extends DialogFragment {

    /**
     * A fixed palette; a starting colour outside it still works but leaves no swatch marked.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.BLUE, Color.YELLOW};
    /**
     * The bar's progress is the size minus this, so sizes run from 12 to 96.
     */
    private static final int MIN_SIZE = 12;

    /**
     * The current colour, set from the arguments and then by swatch taps, and read when OK is
     * pressed.
     */
    private int color;
    private View[] swatches = new View[COLORS.length];
    /**
     * Must be set before showColors first runs, since stroke widths scale by it.
     */
    private float density;

    public static TextDialogFragment newInstance(String text, int color, float size, int hAlign, int vAlign) {
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("color", color);
        args.putFloat("size", size);
        args.putInt("h", hAlign);
        args.putInt("v", vAlign);
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        color = args.getInt("color");
        density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        final EditText edit = new EditText(getActivity());
        edit.setText(args.getString("text"));
        root.addView(edit);

        LinearLayout colors = new LinearLayout(getActivity());
        for (int i = 0; i < COLORS.length; i++) {
            final int c = COLORS[i];
            swatches[i] = new View(getActivity());
            swatches[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    color = c;
                    showColors();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density));
            lp.rightMargin = pad / 2;
            colors.addView(swatches[i], lp);
        }
        showColors();
        root.addView(colors);

        final TextView sizeLabel = new TextView(getActivity());
        root.addView(sizeLabel);
        final SeekBar sizeBar = new SeekBar(getActivity());
        sizeBar.setMax(96 - MIN_SIZE);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeLabel.setText("Size " + (progress + MIN_SIZE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Size 20f gives progress 8; a size under 12 gives a negative progress, which the bar
        // clamps to 0, so it reads as 12.
        sizeBar.setProgress(Math.round(args.getFloat("size")) - MIN_SIZE);
        // Set here because onProgressChanged does not fire when setProgress leaves the value
        // unchanged, as with size 12 on a fresh bar.
        sizeLabel.setText("Size " + (sizeBar.getProgress() + MIN_SIZE));
        root.addView(sizeBar);

        // Horizontal ids are 1..3 and vertical ones 4..6, so subtracting the base on OK gives
        // alignment 0..2.
        final RadioGroup hGroup = choices(root, 1, args.getInt("h"), "Left", "Centre", "Right");
        final RadioGroup vGroup = choices(root, 4, args.getInt("v"), "Top", "Middle", "Bottom");

        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(root);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        g config = new g(edit.getText().toString(), color, sizeBar.getProgress() + MIN_SIZE,
                                hGroup.getCheckedRadioButtonId() - 1, vGroup.getCheckedRadioButtonId() - 4);
                        Fragment parent = getParentFragment();
                        if (parent instanceof NineCutFragment) {
                            ((NineCutFragment) parent).addText(config);
                        } else if (parent instanceof NinePatchFragment) {
                            ((NinePatchFragment) parent).updateTextConfig(config);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** A row of three radio buttons with ids base..base+2 (alignment 0..2), the given one checked. */
    private RadioGroup choices(LinearLayout root, int base, int checked, String... names) {
        RadioGroup group = new RadioGroup(getActivity());
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(getActivity());
            button.setId(base + i);
            button.setText(names[i]);
            group.addView(button);
        }
        // An out-of-range alignment falls back to the first choice, so one button is always
        // checked and getCheckedRadioButtonId never returns -1 on OK.
        group.check(base + (checked < 0 || checked > 2 ? 0 : checked));
        root.addView(group);
        return group;
    }

    /** Draws each swatch in its colour, the chosen one with a thick border. */
    private void showColors() {
        for (int i = 0; i < COLORS.length; i++) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(COLORS[i]);
            // The chosen colour gets a 4dp grey border and the rest 1dp; matching is by colour
            // value.
            d.setStroke((int) ((COLORS[i] == color ? 4 : 1) * density), Color.GRAY);
            swatches[i].setBackground(d);
        }
    }
}
