/*
 * Drives the message box. Menu entry 400 opens MessagesActivity with a login form; after login,
 * each row shows the sender's email, phone and name. Tapping a row opens InfoActivity with email,
 * delete, call and SMS entries, and confirming delete marks the message deleted on the server and
 * drops it from the list. With the server stopped, a delete leaves the row and shows the retry
 * message.
 */
package com.quanevio.agahi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends AppTestBase {

    /** Taps the message at position and opens the InfoActivity it starts. */
    static InfoActivity open(MessagesActivity box, int position) {
        GridView list = (GridView) box.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // The box starts InfoActivity for a result, and the helper builds it from that Intent;
        // delete later hands the result back to the same box.
        return Robolectric.buildActivity(InfoActivity.class, shadowOf(box).getNextStartedActivityForResult().intent).setup().get();
    }

    /** InfoActivity's "delete" entry, then "delete it?" -> yes. */
    static void delete(MessagesActivity box, InfoActivity info) {
        GridView entries = (GridView) info.findViewById(R.id.menulist);
        // Entry 1 is the delete entry, in the order the test asserts for the entries.
        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, entries.getAdapter().getItemId(1));
        handBack(box, info);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void messagesListOpensSenderEntriesAndDeleteRemovesOnServer() throws Exception {
        MainActivity main = startMain(new Intent());
        MessagesActivity box = Robolectric.buildActivity(MessagesActivity.class,
                tapMenu(main, 400)).setup().get();
        assertEquals(View.VISIBLE, box.findViewById(R.id.login).getVisibility());
        logInFor(box, "ali@example.com", "secret1");

        GridView list = (GridView) box.findViewById(android.R.id.list);
        assertEquals("[sara@example.com\n09130000004\nبا نام: سارا, reza@example.com\n09130000003\nبا نام: رضا]",
                UserAgahisTest.texts(list.getAdapter(), list, R.id.message_title));
        InfoActivity info = open(box, 0);
        GridView entries = (GridView) info.findViewById(R.id.menulist);
        assertEquals("[ایمیل به sara@example.com, حذف پیغام, تماس با 09130000004, پیامک به 09130000004]",
                UserAgahisTest.texts(entries.getAdapter(), entries, R.id.menutext1));

        delete(box, info);
        list = (GridView) box.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The remaining row has id 1, so the message removed was message 2.
        assertEquals(1, list.getAdapter().getItemId(0));
        // A sync with ts 0 asks the stub server for everything this account holds, deleted
        // messages included, so the del flag of the second message can be read.
        JSONObject held = util.requestWebService("http://classifieds.example/and/index.php",
                "ac=sync&em=ali@example.com&pa=" + util.md5("secret1") + "&ts=0&");
        assertEquals(1, held.getJSONArray("mes").getJSONObject(1).getInt("del"));   // message 2, sara's

        server.stop();   // not deleted on the server: kept on the phone, and the screen says so
        delete(box, open(box, 0));
        assertEquals(1, ((GridView) box.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals("مشکلی پیش آمده لطفا دوباره تلاش نمایید", text(box, R.id.msgText));
    }
}
