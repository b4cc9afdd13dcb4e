/*
 * Registration screen that collects a username and a password typed twice, and hands them back to
 * the activity that launched it as its result. When both passwords match, clickRegister packs the
 * username, the password and the registerSource action into an Intent and finishes with RESULT_OK;
 * otherwise it marks the repeat field with an error. A back press first plays a circular close
 * animation on the card. Only the end of that animation performs the real back navigation. The
 * fields are bound in onCreate, so the other methods rely on it having run.
 */
package com.pelrelio.familychat.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.pelrelio.genio.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import login.ExtraKeys;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Sent as the ACTION extra so the caller can tell that this result came from registration.
     */
    public static String registerSource="register";
    FloatingActionButton fab;
    CardView addCard;
    private EditText usernameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    public void animateCloseCard(){
        try {
            // Shrinks the card from a circle centred at its top middle, with a radius equal to the
            // card height, down to half the fab's width, so it collapses toward the button.
            Animator anim = ViewAnimationUtils.createCircularReveal(addCard, addCard.getWidth() / 2, 0, addCard.getHeight(), fab.getWidth() / 2);
            anim.setDuration(500);

            // make the view invisible when the animation is done

            anim.setInterpolator(new AccelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        addCard.setVisibility(View.INVISIBLE);
                        super.onAnimationEnd(animation);
                        fab.setImageResource(R.drawable.ic_signup);
                        // Calls the base back handling directly because this class's onBackPressed
                        // only starts the animation; calling the override here would start the
                        // animation again instead of leaving.
                        RegisterActivity.super.onBackPressed();
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    try {

                        super.onAnimationStart(animation);
                    } catch (Exception ex) {

                    }
                }
            });

            anim.start();
        }
        catch (Exception ex){
            
        }
    }
    public void onViewsReady() {
    }
    public void clickRegister(View view){
        try {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String repeat = repeatPasswordField.getText().toString();
            // Only equality is checked, so two empty passwords pass and are returned as empty
            // strings.
            if (!repeat.equals(password)) {
                repeatPasswordField.setError(getString(R.string.pinerror));
                return;
            }
            Intent data = new Intent();
            data.putExtra(ExtraKeys.USERNAME, username);
            data.putExtra(ExtraKeys.PASSWORD, password);
            data.putExtra(ExtraKeys.ACTION, registerSource);
            setResult(Activity.RESULT_OK,data);
            finish();
        }
        catch (Exception ex){

        }
    }
    @Override
    public void onBackPressed() {
        try {
            animateCloseCard();
        }
        catch (Exception ex){

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        fab= (FloatingActionButton) findViewById(R.id.fab);
        addCard= (CardView) findViewById(R.id.cv_add);
        usernameField=(EditText) findViewById(R.id.et_username);
        passwordField=(EditText) findViewById(R.id.et_password);
        repeatPasswordField=(EditText) findViewById(R.id.et_repeatpassword);
        // Hook run once all view fields are bound; it does nothing here.
        onViewsReady();
    }
}
