package mdh.gamescroll.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Simple file filter class using exact file extension matching.
*/
public class ExtensionFilter extends FileFilter {
	/// Accepted extensions (file suffix).
	private String[] exts_;
	/// Description.
	private String desc_;


	public ExtensionFilter(String[] exts) {
		exts_ = exts; desc_ = "";
		// For example {".png", ".gif"} gives ".png, .gif"; an empty array gives "".
		for (int i=0; i<exts.length; ++i) {
			desc_ += (i==0 ? "" : ", ") + exts_[i];
		}
	}

	public boolean accept (File f) {
		int len = exts_.length;  
		for (int i=0; i<len; ++i) {  
			// Case-sensitive suffix test on the name; directories always pass, so that the chooser
			// can open them.
			if (f.isDirectory() || f.getName().endsWith(exts_[i]))
				return true;
		}
		return false;
	}

	public String getDescription() {
		return desc_; 
	}

};
