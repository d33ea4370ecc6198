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
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class,
                shadowOf(box).getNextStartedActivityForResult().intent).setup().get();
        GridView entries = (GridView) info.findViewById(R.id.menulist);
        assertEquals("[ایمیل به sara@example.com, حذف پیغام, تماس با 09130000004, پیامک به 09130000004]",
                UserAgahisTest.texts(entries.getAdapter(), entries, R.id.menutext1));

        entries.performItemClick(entries.getAdapter().getView(1, null, entries), 1, entries.getAdapter().getItemId(1));
        handBack(box, info);
        answer(DialogInterface.BUTTON_POSITIVE);   // "delete it?" -> yes
        list = (GridView) box.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, list.getAdapter().getItemId(0));
        JSONObject held = util.requestWebService("http://classifieds.example/and/index.php",
                "ac=sync&em=ali@example.com&pa=" + util.md5("secret1") + "&ts=0&");
        assertEquals(1, held.getJSONArray("mes").getJSONObject(1).getInt("del"));   // message 2, sara's
    }
}
