/*
 * Lists the FAQ questions with their answers beneath them, using the system two-line row. The
 * questions feed the adapter and land in text1. getView fills text2 from the answers array at the
 * same position. So both resource arrays must list entries in the same order, and the answers
 * array must have at least as many entries as the questions array.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Questions and their answers, index-aligned string arrays from the resources.
 */
public class FAQ extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        getSupportActionBar().setTitle(R.string.faq_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Declared final so the anonymous adapter can read it; it is loaded once per creation.
        final String[] answers = getResources().getStringArray(R.array.faq_answers);
        ((ListView) findViewById(R.id.faq_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, getResources().getStringArray(R.array.faq_questions)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses or inflates the row and puts the question in text1; only
                // text2 is filled here.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text2)).setText(answers[position]);
                return row;
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
