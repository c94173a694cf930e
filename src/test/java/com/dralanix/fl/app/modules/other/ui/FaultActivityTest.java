/*
 * Opens the fault screen from the main screen's state icon on a live connection. It checks that
 * its four rows follow each state packet. It then checks that a dropped connection closes it,
 * leaving the main screen in its unconnected state.
 */
package com.dralanix.fl.app.modules.other.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.modules.main.ui.MainActivity;
import com.dralanix.fl.app.stubs.Host;

import org.junit.Test;

public class FaultActivityTest extends Phone {

    /**
     * All four rows hold a child with the id part_fault_info, so each is found inside its row's
     * own id.
     */
    private static String row(int id) {
        return ((TextView) view(id).findViewById(R.id.part_fault_info)).getText().toString();
    }

    @Test
    public void showsEachRowLiveAndClosesOnDisconnect() {
        final MainActivity main = connect();
        click(R.id.main_state_iv);
        Host.waitFor("fault screen", () -> Host.top() instanceof FaultActivity);
        // The first texts expect the scooter to report 80% battery and no faults.
        assertEquals("Battery at 80%. Battery is fine.", row(R.id.fault_battery));
        assertEquals("Communication is normal", row(R.id.fault_communication));
        assertEquals("Motor is normal", row(R.id.fault_motor));
        assertEquals("Controller is normal", row(R.id.fault_controller));
        // Battery 9 moves the battery row to its very-low wording. The motor and controller flags
        // switch their rows to fault and select the motor icon, while the communication icon stays
        // unselected.
        scooter.battery = 9;
        scooter.motorError = true;
        scooter.controllerError = true;
        scooter.update();
        Host.waitFor("motor fault", () -> row(R.id.fault_motor).equals("Motor fault"));
        assertEquals("Battery at 9%. Battery is very low, please charge now.", row(R.id.fault_battery));
        assertEquals("Controller fault", row(R.id.fault_controller));
        assertTrue(view(R.id.fault_motor).findViewById(R.id.part_fault_iv).isSelected());
        assertFalse(view(R.id.fault_communication).findViewById(R.id.part_fault_iv).isSelected());
        // Power goes off before the drop so the scooter cannot answer a reconnect, and the main
        // screen is checked in its unconnected state.
        scooter.poweredOn = false;
        scooter.drop();
        Host.waitFor("main screen", () -> Host.top() == main);
        assertEquals(View.VISIBLE, view(R.id.main_before_rl).getVisibility());
    }
}
