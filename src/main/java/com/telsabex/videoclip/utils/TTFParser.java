package com.telsabex.videoclip.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 读取TrueType/OpenType字体文件'name'表中的字体名称(family name, nameID 1)。
 */
public class TTFParser {
	private static final int FAMILY_NAME_ID = 1;

	/**
	 * Returns the family name of the font file at path: the first Unicode or Windows record
	 * (UTF-16BE), else the first Macintosh Roman one. Throws IOException when the file has no
	 * 'name' table or no family name.
	 */
	public String parse(String path) throws IOException {
		RandomAccessFile f = new RandomAccessFile(path, "r");
		try {
			int version = f.readInt();
			if (version != 0x00010000 && version != 0x74727565 && version != 0x4F54544F) {// 1.0, 'true', 'OTTO'
				throw new IOException("not a TrueType font: " + path);
			}
			int numTables = f.readUnsignedShort();
			f.skipBytes(6);
			long nameOffset = -1;
			for (int i = 0; i < numTables; i++) {
				int tag = f.readInt();
				f.skipBytes(4);// checksum
				long offset = f.readInt() & 0xFFFFFFFFL;
				f.skipBytes(4);// length
				if (tag == 0x6E616D65) {// 'name'
					nameOffset = offset;
					break;
				}
			}
			if (nameOffset < 0) {
				throw new IOException("no name table: " + path);
			}
			f.seek(nameOffset + 2);
			int count = f.readUnsignedShort();
			long storage = nameOffset + f.readUnsignedShort();
			String macName = null;
			for (int i = 0; i < count; i++) {
				f.seek(nameOffset + 6 + i * 12);
				int platformId = f.readUnsignedShort();
				int encodingId = f.readUnsignedShort();
				f.skipBytes(2);// language
				int nameId = f.readUnsignedShort();
				int length = f.readUnsignedShort();
				int offset = f.readUnsignedShort();
				if (nameId != FAMILY_NAME_ID || length == 0) {
					continue;
				}
				byte[] bytes = new byte[length];
				f.seek(storage + offset);
				f.readFully(bytes);
				if (platformId == 0 || platformId == 3) {
					return new String(bytes, "UTF-16BE");
				}
				if (platformId == 1 && encodingId == 0 && macName == null) {
					macName = new String(bytes, "ISO-8859-1");
				}
			}
			if (macName == null) {
				throw new IOException("no family name: " + path);
			}
			return macName;
		} finally {
			f.close();
		}
	}
}
