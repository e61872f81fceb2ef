/*
 * Launches the app, waits for the first logo, lets background work settle, then prints the visible
 * view tree: one line for each text, image button or image view, indented by depth. A timeout
 * while waiting is caught, so the tree is printed even in a loading state.
 */
package com.belrovel.belrovel;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app in its host, Robolectric, as a user's launcher would, against the quiz server
 * stand-in, and prints what the first screen shows once its first logo is there.
 */
@RunWith(AppTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Activity activity = AppDriver.launch().get();
        try {
            AppDriver.waitUntil(() -> AppDriver.shown(activity, R.id.linearLayoutLogo));
        } catch (AssertionError stillLoading) {
            System.out.println("(still loading)");
        }
        AppDriver.settle();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE returns before its children, so a hidden group's whole
        // subtree is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id report a non-positive id and print with an empty name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Empty text views fall through to the other branches, and as they are not ImageViews they
        // print no line.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println(indent + name + ": [" + view.getContentDescription() + "]");
        } else if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            // Only a BitmapDrawable counts as loaded; a drawable of any other type prints as "no
            // image yet".
            System.out.println(indent + name + ": " + (image instanceof BitmapDrawable
                    ? "image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() : "no image yet"));
        }
        if (view instanceof ViewGroup) {
            // Each level adds two spaces, so depth in the output matches depth in the tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
