/*
 * Checks that the package gives the host exactly one native module, named AudioStream, and no view
 * managers.
 */
package com.belvorix.AudioStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamPackageTest {

    @Test
    public void registersTheAudioStreamModuleAndNoViewManagers() {
        // Wraps Robolectric's application; the module is only built and asked for its name here,
        // with no JavaScript engine behind it.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        AudioStreamPackage reactPackage = new AudioStreamPackage();

        List<NativeModule> modules = reactPackage.createNativeModules(context);

        assertEquals(1, modules.size());
        assertEquals("AudioStream", modules.get(0).getName());
        assertTrue(reactPackage.createViewManagers(context).isEmpty());
    }
}
