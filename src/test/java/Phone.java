import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The emulator's default device without its window, so that fonts and images work in tests.
 */
final class Phone {
    static boolean started;

    static void start() throws Exception {
        if (started) {
            return;
        }
        Field f = Headless.class.getDeclaredField("context");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext) f.get(new Headless());
        DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        started = true;
    }
}
