package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends AppTestBase {

    @Test
    public void showsAboutTextWithTappableLinkAndCloses() {
        MainActivity main = startMain(new Intent());
        Intent open = tapMenu(main, 700);
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();

        TextView text = (TextView) about.findViewById(R.id.abouttext);
        assertTrue(text.getText().toString().startsWith("ایفروش\nنیازمندی های رایگان"));
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        Spanned shown = (Spanned) text.getText();
        ClickableSpan[] links = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("classifieds.example", shown.subSequence(shown.getSpanStart(links[0]), shown.getSpanEnd(links[0])).toString());
        links[0].onClick(text);   // what LinkMovementMethod does on a tap
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://classifieds.example", site.getDataString());

        about.findViewById(R.id.close).performClick();
        assertTrue(about.isFinishing());
    }
}
