/*
 * Tests the service list screen: how it loads, the order of its rows and what each row shows,
 * server errors, and search in the toolbar. Rows are read by binding a new view holder for each
 * adapter position, so rows that are off screen are checked too. Also checks ServerMessage signing
 * and CustomComparator on their own, and that a request still pending when the app closes ends
 * without an error.
 */
package net.ixmelor.ksiazkaserwisowa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 and 5: the service list from the server, its errors, and search. */
public class ServiceListTest extends TestSupport {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The list loads from the server in the background, so this polls until the adapter has rows.
     */
    private static RecyclerView loadedList(RouterActivity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.serviceListRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The row at a position as the adapter binds it, whether or not it fits on the screen. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder outside the layout gives a row for any position; view type
        // 0 is the one used.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> shownIds(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // Collects the id text of every row in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) ids.add(text(row(list, i), R.id.serviceId));
        return ids;
    }

    @Test
    public void showsTheServersServicesMostRecentActivityFirst() throws Exception {
        signIn();
        RecyclerView list = loadedList(startApp());

        // 123 comes first and 12 last because the rows are sorted by most recent activity.
        assertEquals(Arrays.asList("123", "11", "12"), shownIds(list));
        View row = row(list, 1);
        assertEquals("Samsung Galaxy S9", text(row, R.id.deviceName));
        assertEquals("Pęknięty ekran", text(row, R.id.description));
        assertEquals("600100200", text(row, R.id.phoneNumber));
        assertEquals("1", text(row, R.id.photoCount));
        assertEquals("Anna Nowak", text(row, R.id.clientName));
        assertEquals("Anna Nowak", text(row, R.id.personName));
        // The title background of service 11's row is #bcffb2.
        assertEquals(Color.parseColor("#bcffb2"), ((ColorDrawable) row.findViewById(R.id.titleContainer).getBackground()).getColor());
        // Service 12 has no activity age, so its row shows "-" and it sits last.
        assertEquals("-", text(row(list, 2), R.id.activityAge));
    }

    @Test
    public void anErrorAnswerAndAnUnreachableServerShowTheErrorDialog() throws Exception {
        // With the wrong key the server rejects the signature and its answer names the error.
        signIn("jan", "zly-klucz", server.apiUrl(), server.uploadUrl());
        RouterActivity activity = startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("wrong-signature"));
        // The refresh spinner stops even when the load fails.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing());

        // With the server stopped no answer comes at all, and that also ends in the error dialog.
        server.stop();
        ShadowDialog.reset();
        signIn();
        activity = startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh)).isRefreshing());
    }

    @Test
    public void searchNarrowsTheRowsAndEmptyTextRestoresThem() throws Exception {
        signIn();
        RouterActivity activity = startApp();
        RecyclerView list = loadedList(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        search.setQuery("kowalski", false);
        assertEquals(Arrays.asList("123"), shownIds(list));
        // A phone prefix matches: 600100 is the start of service 11's number 600100200.
        search.setQuery("600100", false);
        assertEquals(Arrays.asList("11"), shownIds(list));
        search.setQuery("ipad", false);
        assertEquals(Arrays.asList("12"), shownIds(list));
        // A service id matches only in full: "12" finds service 12, not 123.
        search.setQuery("12", false);
        assertEquals(Arrays.asList("12"), shownIds(list));

        // An empty query shows all rows again, in their original order.
        search.setQuery("", false);
        assertEquals(Arrays.asList("123", "11", "12"), shownIds(list));
    }

    @Test
    public void aServerMessageIsSignedWithTheKeyWhichIsNotSent() throws Exception {
        ServerMessage message = new ServerMessage();
        message.setUser("jan");
        message.setApiKey("sekret");
        message.setInstruction("mark-ready");
        message.addParam("service_id", "11");
        JSONObject body = message.getServerMessage();

        // The signature is SHA-1 of the user, the instruction, each parameter value and the key,
        // joined by colons.
        assertEquals(StringEncryption.SHA1("jan:mark-ready:11:sekret"), body.getString("signature"));
        // The key goes only into the signature; the body never carries it.
        assertFalse(body.has("api_key"));
        assertEquals("11", body.getString("service_id"));

        // A character outside ISO-8859-1, even one of two UTF-16 units, signs as one '?' byte.
        message = new ServerMessage();
        message.setUser("jan \uD83D\uDD27");
        message.setApiKey("sekret");
        message.setInstruction("get-service-list");
        // With no parameters the signed text is just user, instruction and key.
        assertEquals(StringEncryption.SHA1("jan ?:get-service-list:sekret"), message.getServerMessage().getString("signature"));
    }

    @Test
    public void aFailureAfterTheAppIsClosedIsDropped() throws Exception {
        ServerSocket silent = silentServer();
        signIn("jan", "sekret", apiUrl(silent), server.uploadUrl());
        // The activity is destroyed while its list request is still pending.
        launch().pause().stop().destroy();

        // The request then fails after the app is closed, and that failure must end without an
        // error.
        closeAndWaitForFailures(silent);
    }

    @Test
    public void theComparatorPutsTheMostRecentActivityFirstAndNoneLast() {
        Service old = new Service();
        old.setActivityAge(100L);
        Service recent = new Service();
        recent.setActivityAge(200L);
        Service none = new Service();
        List<Service> services = new ArrayList<>(Arrays.asList(none, old, recent));

        services.sort(new CustomComparator());

        // 200 sorts before 100, and the service with no age set comes last.
        assertEquals(Arrays.asList(recent, old, none), services);
    }
}
