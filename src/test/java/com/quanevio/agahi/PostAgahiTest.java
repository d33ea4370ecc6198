/*
 * Covers writing a new ad in EditActivity: category, validity and region picked through
 * ListCatActivity, a picture from a file or from the camera, saving on the phone, sending after
 * login, each form check that blocks sending, and paying for a vijeh rank in VijehActivity. The
 * helpers open a picker and hand its result back, fill the text fields, fetch an ad as the stub
 * server holds it, and read image heights from the app's files dir. Each test ends by comparing
 * the server's copy of the ad with what was entered.
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Posting an ad (EditActivity with its pickers, picture, checks, save and send) and buying it a vijeh rank. */
public class PostAgahiTest extends AppTestBase {

    /** Opens the view's picker (ListCatActivity), taps its rows in turn, hands its result back; returns the form's text. */
    static String pick(EditActivity edit, int viewId, int... rows) {
        edit.findViewById(viewId).performClick();
        Intent started = shadowOf(edit).getNextStartedActivity();
        ListCatActivity list = Robolectric.buildActivity(ListCatActivity.class, started).setup().get();
        GridView grid = (GridView) list.findViewById(R.id.menulist);
        // All rows are tapped on the same picker instance in order, so a choice several levels
        // deep happens within one picker.
        for (int row : rows) {
            grid.performItemClick(grid.getAdapter().getView(row, null, grid), row, grid.getAdapter().getItemId(row));
        }
        // RESULT_OK is passed back whatever result code the picker set, and the form's text
        // afterwards is the picked label.
        shadowOf(edit).receiveResult(started, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        return text(edit, viewId);
    }

    static void fillText(EditActivity edit, String title) {
        type(edit, R.id.ti, title);
        type(edit, R.id.bo, "کم کار و تمیز");
        type(edit, R.id.te, "09121234567");
    }

    static JSONObject serverAd(int id) throws Exception {
        // Uses the ac=agahi request for the given id and returns the ag object of the reply.
        return util.requestWebService("http://classifieds.example/and/index.php", "ac=agahi&id=" + id + "&").getJSONObject("ag");
    }

    static void sendShows(EditActivity edit, String message) {
        // Menu item 1 is send; a failing check is expected to show an AlertDialog whose custom
        // title carries the message compared here.
        shadowOf(edit).clickMenuItem(1);
        assertEquals(message, ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString());
    }

    static int height(Activity a, String file) {
        // Decodes a file from the activity's files dir and returns its height in pixels.
        return BitmapFactory.decodeFile(new File(a.getFilesDir(), file).getPath()).getHeight();
    }

    @Test
    public void newAdIsSavedThenSentAfterLoginWithItsPicture() throws Exception {
        EditActivity edit = AccountTest.newAd();
        assertEquals("وسایل نقلیه - خودرو  ", pick(edit, R.id.ca, 1, 0, 1, 1));   // a category, "--->" back, again, a sub-category
        assertEquals("سه ماه  ", pick(edit, R.id.va, 2));
        assertEquals("اصفهان  ", pick(edit, R.id.lo, 1));
        fillText(edit, "دوچرخه کوهستان");

        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // An 800 by 600 JPEG from a temp file comes back to the form as the Uri of a picked image.
        edit.findViewById(R.id.imf).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        String name = edit.im[0];
        // Each picture is written three times under the name in edit.im: the full image scaled to
        // 400 high, an s-prefixed copy 90 high and a t-prefixed copy 50 high.
        assertEquals("400 90 50", height(edit, name) + " " + height(edit, "s" + name) + " " + height(edit, "t" + name));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.im1L).getVisibility());
        assertNotNull(((ImageView) edit.findViewById(R.id.im1)).getDrawable());
        edit.findViewById(R.id.im).performClick();   // the camera hands back only a small, nearly square bitmap
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 150, Bitmap.Config.ARGB_8888)));
        // The 160 by 150 camera bitmap is under 400 high, so the full copy keeps its 150 height,
        // while the smaller copies still come out at 90 and 50.
        assertEquals("150 90 50", height(edit, edit.im[1]) + " " + height(edit, "s" + edit.im[1]) + " " + height(edit, "t" + edit.im[1]));

        // Menu item 2 saves the ad on the phone; getAllAgahis then fills notSent, whose first
        // entry is this ad.
        shadowOf(edit).clickMenuItem(2);   // save
        ArrayList<util.Agahi> notSent = new ArrayList<util.Agahi>();
        edit.DB.getAllAgahis(notSent, 0, 3);
        assertEquals("دوچرخه کوهستان", notSent.get(0).ti);

        answer(DialogInterface.BUTTON_POSITIVE);   // send it now
        idle();
        // Sending with no account first asks for login; once logged in, the ad goes up and the
        // form finishes.
        logInFor(edit, "ali@example.com", "secret1");
        assertTrue(edit.isFinishing());
        JSONObject ag = serverAd(edit.temp_id);
        // temp_id holds the id the server gave the ad, and its copy must carry the title, the
        // values the three picks stand for, the phone and the first picture's name, all joined so
        // a mismatch shows every field.
        assertEquals("دوچرخه کوهستان 21 90 2 09121234567 " + name, ag.getString("ti") + " " + ag.getInt("su") + " "
                + ag.getInt("va") + " " + ag.getInt("loid") + " " + ag.getString("te") + " " + ag.getString("im"));
        // The thumbnail read back from the server is 66 wide: 800 by 600 scaled to 50 high is
        // about 66.7 wide, which comes out as 66.
        assertEquals(66, util.downloadImage("http://classifieds.example/pics/t" + name, "fromserver", edit).getWidth());
    }

    @Test
    public void eachFormCheckStopsSendingThenItIsSavedAndSentOrSaysItFailed() {
        EditActivity edit = AccountTest.newAd();
        // The checks fire one at a time in a fixed order: title, category, text, region, phone
        // present, then phone format. Each step fills only the field named by the previous
        // message.
        sendShows(edit, "عنوان آگهی را وارد نمایید");
        type(edit, R.id.ti, "میز تحریر");
        sendShows(edit, "شاخه مرتبط را انتخاب نمایید");
        pick(edit, R.id.ca, 3, 1);
        sendShows(edit, "متن آگهی را وارد نمایید");
        type(edit, R.id.bo, "چوبی");
        sendShows(edit, "محل را انتخاب نمایید");
        pick(edit, R.id.lo, 0);
        sendShows(edit, "شماره موبایل را وارد نمایید");
        // A four-digit number is not empty but still fails the format check.
        type(edit, R.id.te, "0912");
        sendShows(edit, "شماره موبایل را صحیح وارد نمایید");
        assertNull(shadowOf(edit).getNextStartedActivity());   // neither login nor sending

        type(edit, R.id.te, "09121234567");
        shadowOf(edit).clickMenuItem(1);   // log in first; then it is kept on the phone and sent
        logInFor(edit, "ali@example.com", "secret1");
        assertTrue(edit.isFinishing());
        // After sending, the local row for idd carries the server's id.
        assertEquals(edit.temp_id, edit.DB.getAgahi(edit.idd).id);

        // The same ad is reopened from the member's ad list; with the server stopped, sending
        // fails, so the form stays open and shows the retry message.
        EditActivity again = UserAgahisTest.openMine(UserAgahisTest.myAds(null, null), 0);
        server.stop();
        shadowOf(again).clickMenuItem(1);   // not sent: the form stays open and says so
        idle();
        assertFalse(again.isFinishing());
        assertEquals("مشکلی پیش آمده لطفا دوباره تلاش نمایید", text(again, R.id.msgText));
    }

    @Test
    public void vijehPricePaymentAndPaidRankIsSent() throws Exception {
        EditActivity edit = AccountTest.newAd();
        pick(edit, R.id.ca, 0, 1);
        pick(edit, R.id.lo, 0);
        fillText(edit, "گوشی دست دوم");
        edit.findViewById(R.id.vijeh).performClick();
        // Tapping vijeh asks for login first; only after it does the form start VijehActivity.
        logInFor(edit, "maryam+ads@example.com", "secret2");

        VijehActivity vijeh = Robolectric.buildActivity(VijehActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        // The screen opens on rank option 2 for 30 days at 2,000; choosing option 6 for 90 days
        // shows 18,000.
        assertTrue(((Checkable) vijeh.findViewById(R.id.radio2)).isChecked() && ((Checkable) vijeh.findViewById(R.id.va30)).isChecked());
        assertEquals("2,000 تومان", text(vijeh, R.id.price));
        vijeh.findViewById(R.id.radio6).performClick();
        vijeh.findViewById(R.id.va90).performClick();
        assertEquals("18,000 تومان", text(vijeh, R.id.price));
        vijeh.findViewById(R.id.paymentButton).performClick();
        WebView page = (WebView) vijeh.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The payment address carries the URL-encoded email, the password's md5, the months, the
        // rank, the price and theid 0.
        assertEquals("https://classifieds.example/and?ac=pay&em=maryam%2Bads%40example.com&pa=" + util.md5("secret2")
                + "&mo=90&ra=6&pr=18000&theid=0", url);
        // The stub server's redirect for that address is read without being followed and fed to
        // onPageFinished as the page that loaded; for an unpaid order, the activity finishes with
        // RESULT_CANCELED.
        HttpURLConnection billing = (HttpURLConnection) new URL(url.replace("https:", "http:")).openConnection();
        billing.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().onPageFinished(page, billing.getHeaderField("Location"));   // unpaid
        assertTrue(vijeh.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(vijeh).getResultCode());

        edit.findViewById(R.id.vijeh).performClick();
        Intent toVijeh = shadowOf(edit).getNextStartedActivity();
        vijeh = Robolectric.buildActivity(VijehActivity.class, toVijeh).setup().get();
        vijeh.findViewById(R.id.radio10).performClick();
        vijeh.findViewById(R.id.va60).performClick();
        vijeh.findViewById(R.id.paymentButton).performClick();
        page = (WebView) vijeh.findViewById(R.id.webview);
        // A paydoneOK address counts as a completed payment. VijehActivity returns OK, and the
        // form sends the ad with rank 10 for 60 days.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://classifieds.example/and?ac=paydoneOK&order_id=77&msgp=123456&ref=");
        shadowOf(edit).receiveResult(toVijeh, Activity.RESULT_OK, shadowOf(vijeh).getResultIntent());
        idle();
        assertTrue(edit.isFinishing());
        JSONObject ag = serverAd(edit.temp_id);
        assertEquals("گوشی دست دوم 10 60", ag.getString("ti") + " " + ag.getInt("ra") + " " + ag.getInt("va"));
        assertEquals(edit.temp_id, edit.DB.getAgahi(edit.idd).id);   // and kept on the phone
    }
}
