package com.soldavo.cloudcompanion;

import com.demo.sdk.Controller;
import com.demo.sdk.Module;
import com.soldavo.cloudcompanion.activity.Lx520;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Controller and Lx520 results when the car refuses the password and when it can't be reached. */
public class ExchangesTest extends AppTest {

    private Boolean result(Module module, boolean update) {
        // One-element array so the listener lambda can write the result, with null meaning none
        // yet.
        final Boolean[] result = {null};
        Controller controller = module.getController();
        controller.setOnResultListener((action, ok) -> result[0] = ok);
        if (update)
            controller.updatePassword("new");
        else
            controller.checkPassword();
        Screens.await(() -> result[0] != null, 10000);
        return result[0];
    }

    private int status(String address, String password) {
        final Lx520.Response[] result = {null};
        Lx520 lx520 = new Lx520(address, password);
        lx520.setOnResultListener(response -> result[0] = response);
        lx520.Get_Version();
        Screens.await(() -> result[0] != null, 10000);
        return result[0].statusCode;
    }

    @Test
    public void controllerIsRefusedOrUnreachable() {
        Module module = new Module(app);
        module.setModuleIp("192.168.100.1");
        module.setPassword("wrong");
        assertEquals(false, result(module, false));
        assertEquals(false, result(module, true));
        // A refused update leaves the password unchanged both in the module and on the car.
        assertEquals("wrong", module.getPassword());
        assertEquals("admin", car.password);
        module.setModuleIp("127.0.0.2");
        module.setPassword("admin");
        assertEquals(false, result(module, false));
    }

    @Test
    public void lx520IsRefusedOrUnreachable() {
        assertEquals(200, status("192.168.100.1:80", "admin"));
        assertEquals(401, status("192.168.100.1:80", "wrong"));
        // Only required not to be 200, since the code for no answer is not fixed here.
        int unreachable = status("127.0.0.2:80", "admin");
        assertEquals(true, unreachable != 200);
    }
}
