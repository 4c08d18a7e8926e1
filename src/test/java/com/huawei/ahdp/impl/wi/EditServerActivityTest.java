/*
 * Exercises the server form, opened with id -1 as for a new server. fill types URL, the fixed name
 * "Office" and a company id, then presses next, which checks the server asynchronously. The tests
 * observe the outcome through started(): the login form or the portal activity with the expected
 * extras, an inline error, or a save-anyway dialog for a server that does not answer. Saved rows
 * are written straight through saveServer or ServerListAdapter. The drop-down list shows each
 * row's reachability icon and copies the picked row into the fields.
 */
package com.huawei.ahdp.impl.wi;

import static com.huawei.ahdp.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.impl.settings.CertSettingActivity;
import com.huawei.ahdp.impl.settings.PolicyActivity;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.stub.WiServer;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server form: address, name and company id, the check of the server, the saved servers.
 */
@RunWith(RobolectricTestRunner.class)
public class EditServerActivityTest extends LoginTests {
    private EditServerActivity openForm() {
        // An _id of -1 means no saved row is being edited.
        Intent intent = new Intent(app, EditServerActivity.class).putExtra("_id", -1);
        return Robolectric.buildActivity(EditServerActivity.class, intent).setup().get();
    }

    private static void fill(EditServerActivity form, String url, String companyId) {
        ((EditText) form.findViewById(R.id.edit_server_url)).setText(url);
        ((EditText) form.findViewById(R.id.edit_server_name)).setText("Office");
        ((EditText) form.findViewById(R.id.edit_companyId)).setText(companyId);
        // next_step starts the server check; its result arrives later, so callers await.
        form.findViewById(R.id.next_step).performClick();
    }

    @Test
    public void nextChecksTheServerAndOpensTheLoginForm() throws Exception {
        server = WiServer.start(0);
        EditServerActivity form = openForm();
        fill(form, server.url(), "ws-1001");

        Intent login = await(() -> started(form, UserLoginActivity.class));
        assertEquals(server.url(), login.getStringExtra("serverurl"));
        assertEquals("Office", login.getStringExtra("servername"));
        assertEquals("ws-1001", login.getStringExtra("companyId"));
        // A default of true makes the assertion fail if the extra is missing rather than pass on
        // it.
        assertFalse(login.getBooleanExtra("is_multiple_domain", true));
    }

    @Test
    public void invalidCompanyIdIsRefused() throws Exception {
        server = WiServer.start(0);
        EditServerActivity form = openForm();
        // A space and "!" make the company id invalid; the form reports it in fail_info and starts
        // nothing.
        fill(form, server.url(), "ws 1001!");

        TextView fail = await(() -> {
            TextView text = form.findViewById(R.id.fail_info);
            return text.getVisibility() == View.VISIBLE ? text : null;
        });
        assertEquals(form.getString(R.string.please_enter_valid_companyId), fail.getText().toString());
        // started() drains unrelated intents and returns null when no login form was started.
        assertNull(started(form, UserLoginActivity.class));
    }

    @Test
    public void serverThatDoesNotAnswerCanBeSavedAnyway() throws Exception {
        EditServerActivity form = openForm();
        // closedPort returns a port that was just released, so the connection is refused and the
        // form asks whether to save anyway.
        fill(form, "https://127.0.0.1:" + closedPort(), "ws-1001");

        String saveAnyway = form.getString(R.string.usersave_confirm_msg);
        // A 30 s limit because the failed check can take long; button1 confirms saving.
        await(() -> dialogWith(saveAnyway), 30000).findViewById(R.id.button1).performClick();
        assertNotNull(started(form, UserLoginActivity.class));
    }

    @Test
    public void savedServersShowWhetherTheyAnswerAndOneCanBePicked() throws Exception {
        server = WiServer.start(0);
        saveServer(app, server.url(), "ws-1001", "alice", null);
        // Two saved rows: the first points at the running server, the second at a closed port.
        saveServer(app, "https://127.0.0.1:" + closedPort(), "ws-2002", "bob", null);
        EditServerActivity form = openForm();

        form.findViewById(R.id.iv_server_list).performClick();
        ListView list = (ListView) form.serverPopup.getContentView();
        // Waits until the first row's check has marked it online before reading the icons.
        await(() -> form.serverList.get(0).online ? true : null);
        assertEquals(R.drawable.server_online, stateOf(list, 0));
        assertEquals(R.drawable.server_offline, stateOf(list, 1));

        // Picking row 0 copies that row's URL and company id into the form.
        list.performItemClick(null, 0, 0);
        assertEquals(server.url(), ((EditText) form.findViewById(R.id.edit_server_url)).getText().toString());
        assertEquals("ws-1001", ((EditText) form.findViewById(R.id.edit_companyId)).getText().toString());
    }

    private static int stateOf(ListView list, int row) {
        // getView with a null convertView inflates a fresh row; the resource id its state icon was
        // created from tells online from offline.
        View view = list.getAdapter().getView(row, null, list);
        return shadowOf(((ImageView) view.findViewById(R.id.iv_server_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void linksOpenTheSettingsAndThePolicy() {
        EditServerActivity form = openForm();
        form.findViewById(R.id.iv_advanced_settings).performClick();
        assertNotNull(started(form, AdvancedSettings.class));
        form.findViewById(R.id.cert_setting_text).performClick();
        assertNotNull(started(form, CertSettingActivity.class));
        form.findViewById(R.id.policy_text).performClick();
        // The policy link passes service_term_type 1; the default 0 would fail the assertion if
        // the extra were absent.
        assertEquals(1, started(form, PolicyActivity.class).getIntExtra("service_term_type", 0));
    }

    @Test
    public void serverWithItsOwnLoginPageIsOpenedDirectly() throws Exception {
        // With this UI style and client type, the form skips the login form and opens WIActivity
        // directly.
        server = WiServer.start(0, props("info.uiStyle", "1", "info.clientAcType", "bs"));
        EditServerActivity form = openForm();
        fill(form, server.url(), "ws-1001");

        Intent portal = await(() -> started(form, WIActivity.class));
        assertEquals("ws-1001", portal.getStringExtra("companyId"));
        assertEquals(1, portal.getIntExtra("ui_style", 0));
    }

    @Test
    public void serverRenamedToAnotherSavedNameLogsInWithThatRecord() throws Exception {
        server = WiServer.start(0, props("info.uiStyle", "1", "info.clientAcType", "bs"));
        // The form edits this row, while a second row named "Office" has the same URL and company
        // id.
        int edited = saveServer(app, server.url(), "ws-1001", "alice", null);
        ServerListAdapter adapter = new ServerListAdapter(app);
        adapter.open();
        int office = adapter.insert("Office", KmcEncrypter.encrypt(server.url()), "", "", 0, "", -1, "", "ws-1001");
        adapter.close();
        Intent intent = new Intent(app, EditServerActivity.class).putExtra("_id", edited);
        EditServerActivity form = Robolectric.buildActivity(EditServerActivity.class, intent).setup().get();
        fill(form, server.url(), "ws-1001");

        Intent portal = await(() -> started(form, WIActivity.class));
        // Since the typed name is "Office", the portal is opened with that row's id instead of the
        // edited one.
        assertEquals(office, portal.getIntExtra("_id", -1));
    }
}
