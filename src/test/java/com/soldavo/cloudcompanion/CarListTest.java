/*
 * Tests the car list and the screens reached from it. Saved cars are written straight into
 * Database under a car_ key before launch and appear as tiles beside the scanned car, each
 * labelled with its name and kind; tile finds a tile's button by its shown name so tests can click
 * it. Other tests switch language with the flags, open help and the add-car menu, add a remote car
 * by id, and rename, copy and delete a car through the modify screen.
 */
package com.soldavo.cloudcompanion;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soldavo.cloudcompanion.activity.AddCarActivity;
import com.soldavo.cloudcompanion.activity.AddLocalCarActivity;
import com.soldavo.cloudcompanion.activity.AddRemoteCarActivity;
import com.soldavo.cloudcompanion.activity.CarListActivity;
import com.soldavo.cloudcompanion.activity.HelpActivity;
import com.soldavo.cloudcompanion.activity.ModifyCarActivity;
import com.soldavo.cloudcompanion.core.Database;
import com.soldavo.cloudcompanion.entity.CarEntity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The car list, language, help, the add-car menu, adding a remote car, modifying a car. */
public class CarListTest extends AppTest {

    @Test
    public void carListShowsScannedAndSavedCarsAndRefreshScansAgain() throws Exception {
        Database db = new Database(app);
        // A remote entry saved before launch, so the list shows it beside the scanned car and the
        // add tile.
        db.putJson("car_far.1.ytong.rakwireless.com", new CarEntity("far.1.ytong.rakwireless.com", "", "far-1", true));
        db.close();
        CarListActivity list = launch();
        // The scanned car comes first, then the saved cars, then the add tile; each label pairs
        // the name with its kind in brackets.
        assertEquals(Arrays.asList("car01-1 (direct)", "far-1 (remote)", "Add car (add)"), Screens.tiles(list));

        // on the car's own Wi-Fi the gateway is the car: no "add car" tile; refresh scans again
        wifi("car01", "192.168.100.1");
        list.findViewById(R.id.refreshButton).performClick();
        // Refresh disables itself while scanning; the await then waits up to 10 seconds for it to
        // be enabled again.
        assertFalse(list.findViewById(R.id.refreshButton).isEnabled());
        Screens.await(() -> list.findViewById(R.id.refreshButton).isEnabled(), 10000);
        assertEquals(Arrays.asList("car01-1 (direct)", "far-1 (remote)"), Screens.tiles(list));
    }

    @Test
    public void languageIsSavedHighlightedShownAndKept() {
        CarListActivity list = launch();
        list.findViewById(R.id.imageBtn_changeLanguage_ES).performClick();
        // The choice is kept under appLanguage in the data preferences.
        assertEquals("es", app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("appLanguage", null));
        assertEquals("Elige un coche", ((TextView) list.findViewById(R.id.headerTextView)).getText().toString());
        // The chosen flag shows its own drawable, while English shows america_w.
        assertFlag(list, R.id.imageBtn_changeLanguage_ES, R.drawable.spain);
        assertFlag(list, R.id.imageBtn_changeLanguage_EN, R.drawable.america_w);
        // Lets this list's scan finish before a second list is created.
        Screens.waitForTiles(list);

        // a restart keeps it
        CarListActivity again = start(CarListActivity.class, null);
        // The second list was started with no intent and must still come up in Spanish, read back
        // from the saved preference.
        assertFlag(again, R.id.imageBtn_changeLanguage_ES, R.drawable.spain);
        assertEquals("Elige un coche", ((TextView) again.findViewById(R.id.headerTextView)).getText().toString());

        again.findViewById(R.id.imageBtn_changeLanguage_RU).performClick();
        assertEquals("Выберите машину", ((TextView) again.findViewById(R.id.headerTextView)).getText().toString());
        again.findViewById(R.id.imageBtn_changeLanguage_EN).performClick();
        assertEquals("Choose a car", ((TextView) again.findViewById(R.id.headerTextView)).getText().toString());
    }

    private static void assertFlag(CarListActivity list, int button, int drawable) {
        ImageButton flag = list.findViewById(button);
        // Drawables loaded from the same resource share a ConstantState, so comparing those tells
        // which drawable the button has.
        assertTrue(list.getResources().getDrawable(drawable).getConstantState() == flag.getBackground().getConstantState());
    }

    @Test
    public void helpOpensAndCloses() {
        CarListActivity list = launch();
        list.findViewById(R.id.helpButton).performClick();
        HelpActivity help = next(HelpActivity.class);
        assertEquals(string(R.string.help_text), ((TextView) help.findViewById(R.id.helpTextView)).getText().toString());
        help.findViewById(R.id.headerCloseButton).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void addCarMenuOffersLocalAndRemote() {
        CarListActivity list = launch();
        tile(list, "Add car").performClick();
        AddCarActivity menu = next(AddCarActivity.class);
        menu.findViewById(R.id.localCarButton).performClick();
        next(AddLocalCarActivity.class);
        menu.findViewById(R.id.remoteCarButton).performClick();
        next(AddRemoteCarActivity.class);
        menu.findViewById(R.id.headerCloseButton).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void addRemoteCarRefusesEmptyAndDuplicateIds() {
        CarListActivity list = launch();
        tile(list, "Add car").performClick();
        AddCarActivity menu = next(AddCarActivity.class);
        menu.findViewById(R.id.remoteCarButton).performClick();
        AddRemoteCarActivity add = next(AddRemoteCarActivity.class);

        // An empty id is refused with a toast, and the page stays open.
        add.findViewById(R.id.finishButton).performClick();
        assertEquals(string(R.string.car_id_err), toast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.carIdEditText)).setText("Abc-2");
        add.findViewById(R.id.finishButton).performClick();
        assertTrue(add.isFinishing());
        assertTrue(menu.isFinishing());
        Database db = new Database(app);
        // The id typed as Abc-2 is stored lowercased, with its dash turned into a dot and a fixed
        // host suffix added to the key, while the name keeps the dash as abc-2.
        CarEntity saved = db.getJson("car_abc.2.ytong.rakwireless.com", CarEntity.class);
        db.close();
        assertEquals("abc-2", saved.name);
        assertTrue(saved.remote);

        CarListActivity again = start(CarListActivity.class, null);
        Screens.waitForTiles(again);
        assertTrue(Screens.tiles(again).contains("abc-2 (remote)"));

        // The same id again, now typed in lowercase, is refused as a duplicate and the page stays
        // open.
        AddRemoteCarActivity twice = start(AddRemoteCarActivity.class, null);
        ((EditText) twice.findViewById(R.id.carIdEditText)).setText("abc-2");
        twice.findViewById(R.id.finishButton).performClick();
        assertEquals(string(R.string.car_exists_err), toast());
        assertFalse(twice.isFinishing());
    }

    @Test
    public void modifyCarRenamesDeletesAndCopies() {
        Database db = new Database(app);
        db.putJson("car_far.1.ytong.rakwireless.com", new CarEntity("far.1.ytong.rakwireless.com", "", "far-1", true));
        db.put("carpwd_far.1.ytong.rakwireless.com", "secret");
        db.close();
        CarListActivity list = launch();

        tile(list, "far-1").performLongClick();
        ModifyCarActivity modify = next(ModifyCarActivity.class);
        EditText name = modify.findViewById(R.id.carNameEditText);
        // An empty name is refused with a toast before a valid one finishes the screen.
        name.setText("");
        modify.findViewById(R.id.finishButton).performClick();
        assertEquals(string(R.string.car_name_err), toast());
        name.setText("Far car");
        modify.findViewById(R.id.finishButton).performClick();
        assertTrue(modify.isFinishing());
        // A fresh list is launched to read the saved name back.
        list = launch();
        assertTrue(Screens.tiles(list).contains("Far car (remote)"));

        tile(list, "Far car").performLongClick();
        ModifyCarActivity copy = next(ModifyCarActivity.class);
        copy.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the car's full id, not its name, on the clipboard.
        assertEquals("far.1.ytong.rakwireless.com", clipboard.getText().toString());

        tile(list, "Far car").performLongClick();
        ModifyCarActivity delete = next(ModifyCarActivity.class);
        delete.findViewById(R.id.deleteButton).performClick();
        db = new Database(app);
        // Delete removes both the car_ entry and the car's carpwd_ password entry.
        assertEquals(0, db.findKeys("car_").length);
        assertNull(db.get("carpwd_far.1.ytong.rakwireless.com"));
        db.close();

        // a scanned car that was never saved offers no delete
        tile(list, "car01-1").performLongClick();
        ModifyCarActivity scanned = next(ModifyCarActivity.class);
        assertFalse(scanned.findViewById(R.id.deleteButton).isShown());
    }

    /**
     * Looks through the flow layout's children for the tile whose name text equals the given name
     * exactly and returns its button. On failure the message lists every tile.
     */
    static android.view.View tile(CarListActivity list, String name) {
        android.view.ViewGroup flow = list.findViewById(R.id.mainLayout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            android.view.View item = flow.getChildAt(i);
            if (((TextView) item.findViewById(R.id.nameTextView)).getText().toString().equals(name))
                return item.findViewById(R.id.carButtonView);
        }
        throw new AssertionError("no tile " + name + " in " + Screens.tiles(list));
    }
}
