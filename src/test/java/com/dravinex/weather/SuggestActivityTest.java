package com.dravinex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;

import com.dravinex.weather.activity.SuggestActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestActivityTest {

    @Test
    public void feedbackIsPostedAndKeptByTheStandIn() throws Exception {
        File kept = new File(StandIn.start().getDataDir(), "feedback.txt");
        SuggestActivity activity = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        Button send = (Button) activity.findViewById(R.id.seed_btn);
        // Send starts unclickable and gray; filling in both fields makes it clickable and black.
        assertFalse(send.isClickable());
        assertEquals(Color.GRAY, send.getCurrentTextColor());

        // nanoTime makes the text unique, so contains() finds this run's entry and not an earlier
        // one kept in the same file.
        String text = "Widget stays at 3 degrees " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.contact_way_et)).setText("qq 10001");
        ((EditText) activity.findViewById(R.id.suggest_et)).setText(text);
        assertTrue(send.isClickable());
        assertEquals(Color.BLACK, send.getCurrentTextColor());
        send.performClick();
        ProgressDialog sending = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在发送…", shadowOf(sending).getMessage().toString());
        // Waits until the sending dialog is dismissed, after the post has finished.
        UpdateTest.waitDismissed(sending);

        assertEquals("发送成功，感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        String feedback = new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8);
        assertTrue(feedback.contains(" version=12 id=com.dravinex.weather\nContact: qq 10001\n" + text + "\n"));
    }
}
