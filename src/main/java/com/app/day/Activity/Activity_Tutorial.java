/*
 * Runs the first-start walkthrough: a ViewPager fed by TutorialAdapter, a TabLayout dot indicator
 * bound to it, and one text button whose label and action both depend on the current page. Page
 * changes and the initial page both go through setLabel. The click handler reads the pager
 * position again, so the label and the action stay in step.
 */
package com.app.day.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.app.day.Adapter.TutorialAdapter;
import com.app.day.R;
import com.google.android.material.tabs.TabLayout;

/**
 * First-run tutorial (from Activity_Splash, extras "splash"/"autologin" unused): the four
 * TutorialAdapter pages, then the sign-in screen, started as the splash starts it.
 */
public class Activity_Tutorial extends AppCompatActivity {

    ViewPager Pager;
    TabLayout Indicatore;
    TextView Avanti;
    TutorialAdapter Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tutorial);

        Pager = findViewById(R.id.view_pager);
        Indicatore = findViewById(R.id.indicator);
        Avanti = findViewById(R.id.label_accedi);

        Adapter = new TutorialAdapter(getSupportFragmentManager());
        Pager.setAdapter(Adapter);
        // Passing true lets the indicator rebuild its tabs if the adapter's data changes.
        Indicatore.setupWithViewPager(Pager, true);

        // "Avanti" pages on, on the last page it becomes "Accedi"
        Pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setLabel(position);
            }
        });
        // The listener fires only on later page changes, so the first page's label is set here.
        setLabel(Pager.getCurrentItem());

        Avanti.setOnClickListener(v -> {
            // With four pages, indexes 0 to 2 move forward by one and index 3 opens sign-in.
            if (Pager.getCurrentItem() < Adapter.getCount() - 1) {
                Pager.setCurrentItem(Pager.getCurrentItem() + 1);
            } else {
                Intent intent = new Intent(getApplicationContext(), Activity_Login.class);
                intent.putExtra("splash", "YES");
                intent.putExtra("autologin", false);
                startActivity(intent);
                // Finishing removes the tutorial from the back stack, so Back from sign-in does
                // not return here.
                finish();
            }
        });
    }

    private void setLabel(int position) {
        if (position < Adapter.getCount() - 1)
            Avanti.setText("Avanti");
        else
            Avanti.setText(R.string.login);
    }
}
