/*
 * Robolectric tests for how MapDatabaseHelper puts the packaged map file in place. It copies the
 * raw map resource to a deployed path, leaves a file already there alone, and copies again after
 * deleteWorkingCopy. setUp resolves the deployed path once and removes any earlier copy, so every
 * test starts without the file.
 */
package com.sytatia.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MapDatabaseHelperTest {

    private Context context;
    private File deployed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        deployed = new File(MapDatabaseHelper.getDeployedMapFileFullPath(context));
        // Without this delete, a file left by an earlier test would make the copy checks pass even
        // if no copy took place.
        MapDatabaseHelper.deleteWorkingCopy(context);
    }

    @Test
    public void deployCopiesTheRawMapUnderThePackagesLastName() throws Exception {
        MapDatabaseHelper.checkMapFilesReadyForUse(context);

        // For the package com.sytatia.maps, the file is expected as maps.map inside a sytatia/maps
        // folder.
        assertTrue(deployed.getPath().endsWith("/sytatia/maps/maps.map"));
        // The relative resource path resolves against the working directory, so the test must run
        // from the module folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/map")), Files.readAllBytes(deployed.toPath()));
    }

    @Test
    public void deployLeavesAnExistingFileAsItIs() throws Exception {
        // setUp removes only the file, so the parent folders may not exist yet.
        deployed.getParentFile().mkdirs();
        byte[] existing = "an older map".getBytes(StandardCharsets.UTF_8);
        // These bytes differ from the resource, so an overwrite would make the assertion below
        // fail.
        Files.write(deployed.toPath(), existing);

        MapDatabaseHelper.checkMapFilesReadyForUse(context);

        assertArrayEquals(existing, Files.readAllBytes(deployed.toPath()));
    }

    @Test
    public void deleteRemovesTheMapAndTheNextDeployCopiesAgain() throws Exception {
        MapDatabaseHelper.checkMapFilesReadyForUse(context);
        MapDatabaseHelper.deleteWorkingCopy(context);
        assertFalse(deployed.exists());

        MapDatabaseHelper.checkMapFilesReadyForUse(context);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/map")), Files.readAllBytes(deployed.toPath()));
    }
}
