/*
 * Finds the APK Signing Block in an APK file and offers its contents as a clickable list item.
 * maybeCreate looks for the ZIP end of central directory record in the file's last 256 bytes and
 * follows its central directory offset. It then checks the 16-byte block magic just before that
 * offset and hex-dumps each length-prefixed field of the block. Every read goes through the shared
 * static buffer, which hexFromBuffer then formats, and any failed step leaves the result null.
 */
package by4a.reflect.items;

import android.util.Log;

import by4a.reflect.Reflect;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * ApkMetaItem is clickable item for APKv2 signature metadata.
 * It does all the verification and parsing.
 */
public class ApkMetaItem extends AbstractItem {

	/**
	 * Shared by every call. It grows to the largest field read and never shrinks, and
	 * hexFromBuffer always formats its leading bytes.
	 */
	private static byte[] buffer = new byte[256];

	private static long readUnsignedInt(RandomAccessFile file) throws IOException {
		return (long)file.read() | ((long)file.read() << 8) | ((long)file.read() << 16) | ((long)file.read() << 24);
	}

	private static long readLong(RandomAccessFile file) throws IOException {
		return (long)file.read() | ((long)file.read() << 8) | ((long)file.read() << 16) | ((long)file.read() << 24) | ((long)file.read() << 32) | ((long)file.read() << 40) | ((long)file.read() << 48) | ((long)file.read() << 56);
	}

	private static final char[] hexdigits = "0123456789abcdef".toCharArray();
	/**
	 * Formats the first len bytes of buffer as lowercase hex pairs separated by spaces, giving
	 * len*3-1 chars; for example, {0xab, 0x01} with len 2 gives "ab 01".
	 */
	private static String hexFromBuffer(int len) {
		char[] dst = new char[len * 3 - 1];
		dst[0] = hexdigits[(buffer[0] & 0xf0) >>> 4];
		dst[1] = hexdigits[buffer[0] & 0x0f];
		for (int i = 1; i < len; i++) {
			dst[i * 3 - 1] = ' ';
			dst[i * 3] = hexdigits[(buffer[i] & 0xf0) >>> 4];
			dst[i * 3 + 1] = hexdigits[buffer[i] & 0x0f];
		}
		return new String(dst);
	}

	public static final ApkMetaItem maybeCreate(Reflect owner, String src) throws Throwable {
		RandomAccessFile file = new RandomAccessFile(src, "r");
		ApkMetaItem item = null;
		try {
			long length = file.length();
			// Only the last 256 bytes of the file are searched for the end of central directory record.
			long off = length - 256;
			if (off < 0)
				off = 0;
			file.seek(off);

			// Scan backwards for the end of central directory signature "PK\5\6".
			for (int i = file.read(buffer, 0, 256) - 18; i > 0; ) {
				// Each mismatch leaves i one byte lower, so the scan moves back one byte at a
				// time. A full match leaves i at the 'P' of "PK\5\6".
				if (buffer[--i] != 6)
					continue;
				if (buffer[--i] != 5)
					continue;
				if (buffer[--i] != 75)
					continue;
				if (buffer[--i] != 80)
					continue;
				// Offset 16 of the record holds the start of the central directory. A value below
				// 16 or past the file end makes the scan keep looking further back.
				file.seek(off + i + 16);
				long ptr = readUnsignedInt(file);
				if (ptr < 16 || ptr > length)
					continue;
				file.seek(ptr - 16);
				file.read(buffer, 0, 16);
				// A wrong magic ends the search, so item stays null.
				if (buffer[0] != 'A' || buffer[1] != 'P' || buffer[2] != 'K' || buffer[3] != ' ' || buffer[4] != 'S' || buffer[5] != 'i' || buffer[6] != 'g' || buffer[7] != ' ' || buffer[8] != 'B' || buffer[9] != 'l' || buffer[10] != 'o' || buffer[11] != 'c' || buffer[12] != 'k' || buffer[13] != ' ' || buffer[14] != '4' || buffer[15] != '2')
					break;
				// The 8-byte size field sits right before the 16-byte magic.
				file.seek(ptr - 24);
				long blockSize = readLong(file);
				// end works out to ptr again, so field reads stop at the central directory; for
				// example, ptr 5000 and size 800 give start 4200 and end 5000.
				long start = ptr - blockSize;
				long end = start + blockSize;
				Log.e("maybeCreate", "metablock addr:" + start + " size:" + blockSize);
				if (end > length)
					break;

				file.seek(start);
				FileChannel fc = file.getChannel();
				List<String> items = new ArrayList<String>();

				while (true) {
					long size = readLong(file);
					Log.e("maybeCreate", "metablock field size:" + size);
					// A size larger than the bytes left before end closes the walk and builds the
					// item from the fields collected so far.
					if (size > end - fc.position()) {
						item = new ApkMetaItem(owner, items);
						break;
					}
					while (size > 0) {
						// Fields larger than Integer.MAX_VALUE are split, and each chunk becomes
						// its own hex line.
						int bunch = size < Integer.MAX_VALUE ? (int)size : Integer.MAX_VALUE;
						if (buffer.length < bunch)
							buffer = new byte[bunch];
						file.read(buffer, 0, bunch);
						items.add(hexFromBuffer(bunch));
						size -= bunch;
					}
				}
				break;
			}
		} finally {
			file.close();
		}
		return item;
	}

	private final List<String> items;
	private ApkMetaItem(Reflect owner, List<String> items) {
		super(owner);
		this.items = items;
		this.display = "APKv2 Metadata: " + items.size() + "...";
	}

	@Override
	public void onClick() {
		List<AbstractItem> ret = new ArrayList<AbstractItem>();
		for(String item : items)
			ret.add(new TextItem(owner, item));
		owner.navigate(ret);
	}
}
