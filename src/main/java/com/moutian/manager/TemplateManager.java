package com.moutian.manager;

import android.content.Context;

import com.moutian.goods.GoodsClass;
import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.utils.MyConstance;
import com.telsabex.videoclip.data.AllConstanceData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The template store's data from the server (classes, the templates of a class), and the app's encrypted
 * store of downloaded templates and stickers: AES/CBC with a random IV written before the data. Instance()
 * blocks like StickManager's.
 */
public class TemplateManager {
	public static String StaticTemplatePath = AllConstanceData.TemplatePath + "/static";
	public static String StaticTemplateTempPath = AllConstanceData.TemplatePath + "/static_temp";
	public static String SaveFileExs = ".st";
	/** Templates shown in a section before "更多". */
	static final int COMMON_ROWS = 4;
	private static final String KEY = "com.telsabex.videoclip.template";
	private static TemplateManager instance;
	private ArrayList<GoodsClass> classList;
	private final HashMap<Integer, ArrayList<GoodsStaticTemplate>> commonTemplates = new HashMap<Integer, ArrayList<GoodsStaticTemplate>>();

	/** The loaded store, or null when the server can't be reached (the next call tries again). */
	public static synchronized TemplateManager Instance(Context context) {
		if (instance == null) {
			TemplateManager manager = new TemplateManager();
			manager.classList = StickManager.loadClasses(MyConstance.TEMPLATE_CLASS_URL);
			if (manager.classList == null) {
				return null;
			}
			for (GoodsClass c : manager.classList) {
				if (c.getNumber() > 0) {
					manager.commonTemplates.put(c.getId(), templates(c.getId(), COMMON_ROWS));
				}
			}
			instance = manager;
		}
		return instance;
	}

	public void clearTemplateManager() {
		synchronized (TemplateManager.class) {
			instance = null;
		}
	}

	public ArrayList<GoodsClass> getMainStaticTemplateClassList() {
		return StickManager.children(classList, 0);
	}

	public ArrayList<GoodsClass> getChildTemplateClassList(int parentId) {
		return StickManager.children(classList, parentId);
	}

	/** All templates of the class, from the server (blocks). */
	public ArrayList<GoodsStaticTemplate> getStaticTemplateListFromClassId(int classId) {
		return templates(classId, 0);
	}

	/** The first templates of the class, as loaded with the store. */
	public ArrayList<GoodsStaticTemplate> getCommonDetailClassStaticTemplate(int classId) {
		ArrayList<GoodsStaticTemplate> list = commonTemplates.get(classId);
		return list == null ? new ArrayList<GoodsStaticTemplate>() : list;
	}

	private static ArrayList<GoodsStaticTemplate> templates(int classId, int rows) {
		ArrayList<GoodsStaticTemplate> list = new ArrayList<GoodsStaticTemplate>();
		JSONArray items = StickManager.items(MyConstance.TEMPLATE_LIST_URL, classId, rows);
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			list.add(new GoodsStaticTemplate(o.optInt("id"), o.optInt("class_id"), o.optString("name"),
					o.optString("preview_url"), o.optString("real_url")));
		}
		return list;
	}

	/** Encrypts the file src into dst (folders made as needed); a missing src writes nothing. */
	public static void aesTemplateEncrypt(String src, String dst) {
		File in = new File(src);
		if (!in.isFile()) {
			return;
		}
		try {
			writeFile(new File(dst), aes(Cipher.ENCRYPT_MODE, readFile(in)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The text of an encrypted template file, or null when it can't be read. */
	public static String aesTemplateDecrypt(String src) {
		try {
			return new String(aes(Cipher.DECRYPT_MODE, readFile(new File(src))), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static void writeFile(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** Encrypts (random IV first) or decrypts (IV read from the front); a wrong or short input throws IOException. */
	static byte[] aes(int mode, byte[] data) throws IOException {
		try {
			SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8)), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (mode == Cipher.ENCRYPT_MODE) {
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				cipher.init(mode, key, new IvParameterSpec(iv));
				byte[] body = cipher.doFinal(data);
				byte[] out = new byte[16 + body.length];
				System.arraycopy(iv, 0, out, 0, 16);
				System.arraycopy(body, 0, out, 16, body.length);
				return out;
			}
			if (data.length < 32) {
				throw new IOException("not an encrypted file");
			}
			cipher.init(mode, key, new IvParameterSpec(data, 0, 16));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
