/*
 * Tests ExifReader against JPEGs written to temp files. It covers tags set through ExifInterface
 * in IFD0, the Exif sub-IFD and the GPS IFD, and an APP1 segment built by hand in little-endian
 * order. It also covers files that are not JPEGs or do not exist. load is the only way data gets
 * in, so each reader is loaded before any getter runs.
 */
package com.zaldezo.selfiecamera.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.zaldezo.selfiecamera.TestShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifReaderTest {

    /**
     * An 8x6 bitmap used as image data in both tests; only the metadata differs.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);

    @Test
    public void readsIfd0ExifAndGpsTagsAndTellsAMissingTag() throws Exception {
        ExifReader reader = load(TestShadows.jpeg(bitmap,
                ExifInterface.TAG_ORIENTATION, "6", ExifInterface.TAG_MAKE, "Maker",
                ExifInterface.TAG_PIXEL_X_DIMENSION, "4000", ExifInterface.TAG_PIXEL_Y_DIMENSION, "3000",
                ExifInterface.TAG_GPS_LATITUDE, "35/1,40/1,0/1", ExifInterface.TAG_GPS_LATITUDE_REF, "N"));
        assertEquals(6, reader.getInt(ExifReader.ORIENTATION));
        assertEquals(4000, reader.getInt(ExifReader.TAG_WIDTH));
        assertEquals(3000, reader.getInt(ExifReader.TAG_HEIGHT));
        assertEquals("Maker", reader.getTagValue(ExifReader.MAKE));
        assertEquals("35/1,40/1,0/1", reader.getTagValue(ExifReader.GPS_LATITUDE));
        assertEquals("N", reader.getTagValue(ExifReader.GPS_LATITUDE_REF));
        // An absent tag gives null from getTagValue, while getInt on FLASH, which the test does
        // not set, throws ExifInvalidFormatException.
        assertNull(reader.getTagValue(ExifReader.MODEL));
        assertThrows(ExifInvalidFormatException.class, () -> reader.getInt(ExifReader.FLASH));
    }

    @Test
    public void readsALittleEndianSegmentAndAFileWithoutExif() throws Exception {
        byte[] plain = TestShadows.jpeg(bitmap);
        assertNull(load(plain).getTagValue(ExifReader.ORIENTATION));
        // APP1: "Exif\0\0", TIFF header "II", IFD0 with one SHORT entry: orientation 8.
        ByteBuffer app1 = ByteBuffer.allocate(36).order(ByteOrder.BIG_ENDIAN);
        app1.putShort((short) 0xFFE1).putShort((short) 34).put("Exif\0\0".getBytes("US-ASCII"));
        // From the TIFF header on, values are little-endian; the IFD offset 8 is counted from the
        // TIFF header, and the value 8 sits in the entry's 4-byte value field.
        app1.order(ByteOrder.LITTLE_ENDIAN).put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8)
                .putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putInt(8).putInt(0);
        byte[] spliced = new byte[plain.length + 36];
        // The segment goes right after the 2-byte start-of-image marker, and the rest of the plain
        // JPEG follows unchanged.
        System.arraycopy(plain, 0, spliced, 0, 2);
        System.arraycopy(app1.array(), 0, spliced, 2, 36);
        System.arraycopy(plain, 2, spliced, 38, plain.length - 2);
        assertEquals(8, load(spliced).getInt(ExifReader.ORIENTATION));
    }

    @Test
    public void aFileItCannotReadThrowsIOException() throws Exception {
        File text = File.createTempFile("not", ".jpg");
        Files.write(text.toPath(), "not a jpeg".getBytes("US-ASCII"));
        assertThrows(IOException.class, () -> new ExifReader().load(text.getPath()));
        // Unreadable content and a missing path both surface as IOException.
        assertThrows(IOException.class, () -> new ExifReader().load(text.getPath() + ".missing"));
    }

    private static ExifReader load(byte[] jpeg) throws IOException {
        // Each call writes a new temp file and returns a reader already loaded from it.
        File file = File.createTempFile("exif", ".jpg");
        Files.write(file.toPath(), jpeg);
        ExifReader reader = new ExifReader();
        reader.load(file.getPath());
        return reader;
    }
}
