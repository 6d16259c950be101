/*
 * Some box tests build boxes with the muxer classes and check bytes at fixed offsets; others read
 * the boxes back with mp4parser's IsoFile. Another test runs Main.main and walks the top-level
 * boxes of the file it writes. The last swaps System.out to capture what Main.readSPSNal prints.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.util.Matrix;
import com.nordara.media.muxer.containers.mp4.iso.FileTypeBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.HandlerReferenceBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MediaHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MetaBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.MovieHeaderBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleToChunkBox;
import com.nordara.media.muxer.containers.mp4.iso.moov.entries.SampleToChunkEntry;
import com.nordara.utilities.bytes.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The MP4 demo program and the box library it is built from. */
class MainDemoTest {

	@Test
	void boxesLayOutTheirFields() {
		byte[] ftyp = new FileTypeBox().build();
		// 36 bytes is the 8-byte header plus 4-byte major brand and 4-byte minor version, leaving
		// 20 bytes, which is five compatible brands.
		assertEquals(36, ftyp.length);
		assertEquals("ftypiso5", new String(ftyp, 4, 8, StandardCharsets.US_ASCII));

		byte[] mdhd = new MediaHeaderBox(90000, 0, "und").build();
		assertEquals(32, mdhd.length);
		// A version-0 mdhd has size, type, version/flags, creation time and modification time
		// before the timescale. That puts the timescale at offset 20 and the language at 28.
		assertEquals(90000, ByteBuffer.wrap(mdhd).getInt(20));
		// In ISO language packing, each letter minus 0x60 takes five bits. "und" becomes 21, 14
		// and 4, which gives 0x55C4.
		assertEquals(0x55C4, ByteBuffer.wrap(mdhd).getShort(28) & 0xFFFF);

		SampleToChunkBox stsc = new SampleToChunkBox(0);
		stsc.addEntry(new SampleToChunkEntry(1, 7, 1));
		assertArrayEquals(ByteUtilities.hexStringToByteArray("0000001C737473630000000000000001000000010000000700000001"), stsc.build());
		// A value below 2^32 fills only the low four of the eight bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 1, 2, 3, 4 }, ByteUtilities.wirteUnsignedLong64(0x01020304L));
	}

	@Test
	void movieMatrixAndMetaVersionReadBack() throws Exception {
		// A translation by 320 x 240: x and y are 16.16 like a to d, the last column u, v, w is 2.30.
		byte[] mvhd = new MovieHeaderBox(1000, 0, 2, 1, 1, new double[] { 1, 0, 0, 0, 1, 0, 320, 240, 1 }, 0, 0).build();
		com.coremedia.iso.boxes.MovieHeaderBox read = (com.coremedia.iso.boxes.MovieHeaderBox) new IsoFile(new MemoryDataSourceImpl(mvhd)).getBoxes().get(0);
		assertEquals(Matrix.fromFileOrder(1, 0, 0, 0, 1, 0, 320, 240, 1), read.getMatrix());

		// meta is a full box: its version and flags word comes before the handler.
		byte[] meta = new MetaBox(new HandlerReferenceBox("mdir", "")).build();
		// Offset 8 follows the 8-byte size and type; the handler box starts at 12, so its type is
		// at 16.
		assertEquals(0, ByteBuffer.wrap(meta).getInt(8));
		assertEquals("hdlr", new String(meta, 16, 4, StandardCharsets.US_ASCII));
	}

	@Test
	void mainWritesFtypMoovMoof() throws Exception {
		Path file = Path.of("H:\\test19.mp4");
		// Deleting first keeps a file left by an earlier run from passing the check.
		Files.deleteIfExists(file);
		Main.main(new String[0]);
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file));
		List<String> boxes = new ArrayList<>();
		while (data.hasRemaining()) {
			// Each box's leading size must cover its whole length, including the header, for the
			// walk to land on the next box.
			int size = data.getInt(data.position());
			boxes.add(new String(data.array(), data.position() + 4, 4, StandardCharsets.US_ASCII));
			data.position(data.position() + size);
		}
		assertEquals(List.of("ftyp", "moov", "moof"), boxes);
		// The ftyp written by Main must match the 36-byte box built on its own.
		assertEquals(36, ByteBuffer.wrap(Files.readAllBytes(file)).getInt(0));
		Files.delete(file);
	}

	@Test
	void readSPSNalPrintsTiming() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			Main.readSPSNal();
		} finally {
			// Restoring System.out in finally keeps a failing call from leaving later tests
			// without console output.
			System.setOut(out);
		}
		String text = captured.toString();
		// Passing text as the message shows the captured output when the check fails.
		assertTrue(text.contains("time_scale: 60"), text);
		assertTrue(text.contains("num_units_in_tick: 1"), text);
	}
}
