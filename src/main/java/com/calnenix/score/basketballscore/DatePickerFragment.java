package com.calnenix.score.basketballscore;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker for the game date field (R.id.spinner1) of the activity that shows it. It starts at
 * the date in the field, or today, and writes the chosen date as "yyyy/MM/dd".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String DATE_FORMAT = "yyyy/MM/dd";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        EditText ed_date = getActivity().findViewById(R.id.spinner1);
        try {
            cal.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(ed_date.getText().toString()));
        } catch (ParseException e) {
            // 日付未入力の場合は本日
        }
        return new DatePickerDialog(getActivity(), this,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        EditText ed_date = getActivity().findViewById(R.id.spinner1);
        ed_date.setText(String.format(Locale.US, "%04d/%02d/%02d", year, month + 1, dayOfMonth));
    }
}
