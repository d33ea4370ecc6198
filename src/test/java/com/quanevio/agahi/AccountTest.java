package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class AccountTest extends AppTestBase {

    /** MainActivity's "new ad" action item (id 1) and the EditActivity it starts. */
    static EditActivity newAd() {
        MainActivity main = startMain(new Intent());
        shadowOf(main).clickMenuItem(1);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return edit;
    }

    static LoginActivity loginScreen(Intent started) {
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    static void register(LoginActivity login, String password1, String password2) {
        login.findViewById(R.id.btnShowRegister).performClick();
        type(login, R.id.reg_name, "نرگس");
        type(login, R.id.reg_mobile, "09120000009");
        type(login, R.id.reg_email, "narges@example.com");
        type(login, R.id.reg_password1, password1);
        type(login, R.id.reg_password2, password2);
        login.findViewById(R.id.btnRegister).performClick();
        idle();
    }

    /** The login screen EditActivity's vijeh button opens when no member is logged in. */
    static LoginActivity loginFromEdit() {
        EditActivity edit = newAd();
        edit.findViewById(R.id.vijeh).performClick();
        return loginScreen(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void rightPairLogsInWithAdsAndMessages() {
        LoginActivity login = logIn(loginFromEdit(), "ali@example.com", "secret1");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, login.DB.getLoginedMemberid());
        ArrayList<util.Agahi> ads = new ArrayList<util.Agahi>();
        login.DB.getAllAgahis(ads, 1, 4);
        assertEquals(7, ads.size());
        assertEquals(2, login.DB.getMessagesCount(1));
    }

    @Test
    public void goodRegistrationLogsIn() {
        LoginActivity login = loginFromEdit();
        register(login, "se&cret+9", "se&cret+9");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("narges@example.com", login.DB.getMember(3).email);   // the server's new member id
        assertEquals(3, login.DB.getLoginedMemberid());
        assertEquals(1, util.requestWebService("http://classifieds.example/and/index.php",   // the server has the same password
                "ac=login&em=narges%40example.com&pa=" + util.md5("se&cret+9") + "&").optInt("status"));
    }

    @Test
    public void wrongPairBadRegistrationAndNoServerShowTheirMessages() {
        LoginActivity login = logIn(loginFromEdit(), "ali@example.com", "wrong");
        assertEquals("ایمیل یا کلمه عبور صحیح نیست", text(login, R.id.msgText));
        register(login, "secret9", "other9");
        assertEquals("رمز عبور و تکرار آن یکسان نیستند", text(login, R.id.msgText));
        server.stop();
        logIn(login, "ali@example.com", "secret1");
        assertEquals("ارتباط با سرور مشکل دارد", text(login, R.id.msgText));
        assertFalse(login.isFinishing());
        assertEquals(0, login.DB.getLoginedMemberid());
    }
}
