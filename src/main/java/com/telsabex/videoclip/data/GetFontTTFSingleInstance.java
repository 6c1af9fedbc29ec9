/*
 * Builds and caches one list of font entries: twelve fixed downloadable fonts aimed at the
 * official font folder, followed by every .ttf file found in the app's Font folder and a system
 * font folder. Local entries take their display name from TTFParser when parsing succeeds. A
 * lazily created singleton owns the list. getFontArrayList runs init only while the list is empty,
 * and init rebuilds the list from scratch, so remote entries always precede local ones.
 */
package com.telsabex.videoclip.data;

import com.telsabex.videoclip.utils.TTFParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 需要单例实现的，请在这处添加。
 *
 */
public class GetFontTTFSingleInstance {
	/**
	 * Local fonts are stored with a null url, while remote entries carry their download address.
	 */
	public class FontInfo {
		public FontInfo(String showName, String url, String dir, String downloadFileName) {
			this.showName = showName;
			this.url = url;
			this.downloadFileName = downloadFileName;
			this.dir = dir;
		}

		public FontInfo() {
		}

		public String showName;
		public String url = null;
		public String downloadFileName;
		public String dir;
		public boolean isDownloading = false;

		/**
		 * For a local entry this rebuilds the scanned file's own path. For a remote entry it is
		 * the saved file name under FontOfficialTypeFacePath.
		 */
		public String getFontAbsolutePath() {
			return dir + File.separator + downloadFileName;
		}
	}

	private static GetFontTTFSingleInstance myInstance;

	/**
	 * Created on first call and reused afterwards; there is no locking around the null check.
	 */
	public static GetFontTTFSingleInstance instance() {
		if (myInstance == null) {
			myInstance = new GetFontTTFSingleInstance();
		}
		return myInstance;
	}

	private ArrayList<FontInfo> fontList = new ArrayList<GetFontTTFSingleInstance.FontInfo>();

	public void init() {
		// A fresh list keeps repeated init calls from duplicating entries; the fill then goes
		// through myInstance, which is this object when reached via instance().
		fontList = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
		myInstance.initFontList();
		myInstance.initLocalFontList();		
	}

	public ArrayList<FontInfo> getFontArrayList() {
		// init always adds the twelve remote entries, so after the first call the list is never
		// empty and fonts added to disk later appear only if init is called directly.
		if (fontList == null || fontList.size() == 0) {
			GetFontTTFSingleInstance.instance().init();
		}
		return fontList;
	}
	
	/**
	 * 初始化本地字体列表(Font目录和系统目录)
	 */
	private void initLocalFontList(){
		// The app's Font folder is scanned before the system font folder. Only direct children are
		// listed, so files in official_ttf are not picked up here.
		final List<File> fontFiles = new ArrayList<File>();
		fontFiles.addAll(getArrayListFromDirPath(AllConstanceData.FontTypeFacePath));
		fontFiles.addAll(getArrayListFromDirPath(AllConstanceData.DefaultSystemFontPath));
		for (int i = 0; i < fontFiles.size(); i++) {
			TTFParser parser = new TTFParser();
			String fontName = fontFiles.get(i).getName();
			try {
				// On IOException the plain file name stays as the display name.
				fontName = parser.parse(fontFiles.get(i).getParent()+File.separator+ fontFiles.get(i).getName());
			} catch (IOException e) {
			}			
			// Passing parent folder and file name separately lets getFontAbsolutePath rebuild the
			// original path.
			FontInfo fi = new FontInfo(fontName, null, fontFiles.get(i).getParent(), fontFiles.get(i).getName());
			this.fontList.add(fi);
		}
	}
	
	private List<File> getArrayListFromDirPath(final String dirPath) {
		File file = new File(dirPath);
		// A missing or unlistable folder yields an empty list, so callers can addAll without
		// checks.
		if (!file.exists() || file.listFiles() == null) {
			return new ArrayList<File>();
		}
		// Arrays.asList gives a fixed-size view of the array; callers only copy from it.
		List<File> list = Arrays.asList(file.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Only an all-lower ".ttf" or all-upper ".TTF" ending matches, and names starting
				// with "." are rejected. The listed folder's absolute path must also equal dirPath
				// ignoring case, so dirPath must be given in absolute form.
				if (filename.endsWith(".ttf") || filename.endsWith(".TTF")) {
					//不能以.为开头
					if(!filename.startsWith("."))
						if(dir.getAbsolutePath().equalsIgnoreCase(dirPath)){
							return true;
						}
				}

				return false;
			}
		}));
		return list;
	}
	
	/**
	 * 初始化网络字体列表
	 */
	private void initFontList() {		
		//=====显示名称，下载地址，缓存目录，文件名
		FontInfo fi = new FontInfo("毛泽东字体(2.4M)", "http://fonts.example/ttf/maozedong.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "毛泽东字体.ttf");
		// Every remote entry follows this pattern: display name with size, download URL, the
		// shared official font folder, and the saved file name.
		fontList.add(fi);

		fi = new FontInfo("微软雅黑(15.4M)", "http://fonts.example/ttf/msyh.ttf", AllConstanceData.FontOfficialTypeFacePath,
				"微软雅黑.ttf");
		fontList.add(fi);

		fi = new FontInfo("柳体(4.5M)", "http://fonts.example/ttf/liuti.ttf", AllConstanceData.FontOfficialTypeFacePath,
				"柳体.ttf");
		fontList.add(fi);

		fi = new FontInfo("站酷高端黑(3.8M)", "http://fonts.example/ttf/kuzhangaoduanhei.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "站酷高端黑.ttf");
		fontList.add(fi);

		fi = new FontInfo("方正仿宋(3.4M)", "http://fonts.example/ttf/Redocn.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "方正仿宋.ttf");
		fontList.add(fi);

		fi = new FontInfo("AROLY(424k)", "http://fonts.example/ttf/AROLY.ttf", AllConstanceData.FontOfficialTypeFacePath,
				"AROLY.ttf");
		fontList.add(fi);

		fi = new FontInfo("CATHEDRAL_normal_Mariag(26k)", "http://fonts.example/ttf/CATHEDRAL_normal_Mariag.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "CATHEDRAL_normal_Mariag.ttf");
		fontList.add(fi);

		fi = new FontInfo("Castro(34k)", "http://fonts.example/ttf/Castro.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "Castro.ttf");
		fontList.add(fi);

		fi = new FontInfo("SIMPLIFICA-Typeface(56k)", "http://fonts.example/ttf/SIMPLIFICATypeface.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "SIMPLIFICA-Typeface.ttf");
		fontList.add(fi);

		fi = new FontInfo("Motorless-Default(44k)", "http://fonts.example/ttf/Motorless-Default.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "Motorless-Default.ttf");
		fontList.add(fi);

		fi = new FontInfo("Motorless-Drilled(163k)", "http://fonts.example/ttf/Motorless-Drilled.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "Motorless-Drilled.ttf");
		fontList.add(fi);

		fi = new FontInfo("Motorless-Hammered(163k)", "http://fonts.example/ttf/Motorless-Hammered.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "Motorless-Hammered.ttf");
		fontList.add(fi);
	}
}
