/*
 * Checks that unpacking a ZIP or RAR 4 archive writes entries under the target folder and drops
 * any entry whose name climbs out of it with "..". The ZIP is written with Ant's zip stream. The
 * RAR is built byte by byte from a marker, a main header, a stored file header for each entry
 * followed by its raw data, and a closing block, so no RAR tool is needed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.ixberix.ebook.util.DecompressUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecompressUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fifteen bytes of a minimal PDF; storedEntry compares against this exact array by reference
	 * to tell a file entry from an empty folder entry.
	 */
	private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();

	@Test
	public void zipEntriesOutsideTheTargetAreSkipped() throws Exception {
		File zip = tmp.newFile("c.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "../evil.pdf", "ch/ok.pdf" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(PDF);
				out.closeEntry();
			}
		}
		File target = new File(tmp.getRoot(), "out");
		new DecompressUtil().unzip(zip.getPath(), target.getPath());
		assertArrayEquals(PDF, Files.readAllBytes(new File(target, "ch/ok.pdf").toPath()));
		// The escaping entry would land in the temp root, one level above out, so its absence
		// there shows it was skipped.
		assertFalse(new File(tmp.getRoot(), "evil.pdf").exists());
	}

	/** A RAR 4 block: its CRC, then type, flags, size and the rest of the header. */
	private static byte[] block(int type, int flags, byte[] rest) {
		// The size field counts the 7 fixed bytes plus the rest, so the main header with 6 rest
		// bytes gets 13.
		ByteBuffer b = ByteBuffer.allocate(7 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		CRC32 crc = new CRC32();
		// The CRC covers everything after its own two bytes; only its low 16 bits are kept and
		// written back over the placeholder at offset 0.
		crc.update(b.array(), 2, b.capacity() - 2);
		return b.putShort(0, (short) crc.getValue()).array();
	}

	private static byte[] storedEntry(String name, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		// The header body is 25 bytes plus the name: two 4-byte sizes, one byte, the 4-byte data
		// CRC, 4 bytes, two single bytes, the 2-byte name length and 4 bytes, giving
		// 4+4+1+4+4+1+1+2+4 = 25.
		ByteBuffer h = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		// Packed and unpacked sizes are both the data length, since the data follows as is; the
		// last field and the block flags differ between a file entry and a folder entry.
		h.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue()).putInt(0x5A210000)
				.put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(data == PDF ? 0x20 : 0x10).put(name.getBytes());
		return block(0x74, data == PDF ? 0x8000 : 0x80E0, h.array());
	}

	/** A RAR 4 archive of stored entries: a PDF each, or a folder where the name ends in "\". */
	private File rar(String... names) throws Exception {
		ByteArrayOutputStream rar = new ByteArrayOutputStream();
		rar.write(new byte[] { 'R', 'a', 'r', '!', 0x1a, 0x07, 0 });
		rar.write(block(0x73, 0, new byte[6]));
		for (String name : names) {
			byte[] data = name.endsWith("\\") ? new byte[0] : PDF;
			// A folder entry carries no data, and its name loses the trailing backslash before it
			// is written.
			rar.write(storedEntry(data == PDF ? name : name.substring(0, name.length() - 1), data));
			rar.write(data);
		}
		rar.write(new byte[] { (byte) 0xc4, 0x3d, 0x7b, 0, 0x40, 0x07, 0 });
		File file = tmp.newFile("c.rar");
		Files.write(file.toPath(), rar.toByteArray());
		return file;
	}

	@Test
	public void rarEntriesOutsideTheTargetAreSkipped() throws Exception {
		File target = tmp.newFolder("out");
		// RAR names use backslashes, so "..\\evil.pdf" is the escaping entry here.
		new DecompressUtil().unrar(rar("..\\evil.pdf", "ok.pdf").getPath(), target.getPath());
		assertArrayEquals(PDF, Files.readAllBytes(new File(target, "ok.pdf").toPath()));
		assertFalse(new File(tmp.getRoot(), "evil.pdf").exists());
	}

	@Test
	public void rarFolderEntriesHoldTheirFiles() throws Exception {
		File target = tmp.newFolder("out");
		// The folder entry comes before the file inside it, and the file must still land at
		// ch/ok.pdf.
		new DecompressUtil().unrar(rar("ch\\", "ch\\ok.pdf").getPath(), target.getPath());
		assertArrayEquals(PDF, Files.readAllBytes(new File(target, "ch/ok.pdf").toPath()));
	}
}
