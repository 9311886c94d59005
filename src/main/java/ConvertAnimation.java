/*
 * Walks the directory named by the first argument, recursing into subdirectories, and rewrites
 * each .vtm file in place. The text from a "11" line followed by "-1 Root" up to the last blank
 * line is replaced with "../Character.vta" and a 0. Files missing either marker are reported and
 * left unchanged.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConvertAnimation {

	public static void main(final String[] args) throws IOException {
		final File main;
		if((main=new File(args[0])).isDirectory())
		for(File file:main.listFiles()){
			if(file.isDirectory())main(new String[]{file.getPath()});
			else if(file.getName().endsWith(".vtm")){
				FileInputStream in=new FileInputStream(file);
				final byte[] buffer=new byte[in.available()];
				in.read(buffer);
				in.close();
				final String content=new String(buffer, "utf8");
				final int index, end;
				// Math.max keeps whichever line-ending variant was found; the result is -1 only
				// when neither is present.
				if((index=Math.max(content.indexOf("11\r\n-1 Root"), content.indexOf("11\n-1 Root")))==-1) {
					System.out.println("Not found begin "+file); continue; }
				if((end=Math.max(content.lastIndexOf("\r\n\r\n"), content.lastIndexOf("\n\n")))==-1) {
					System.out.println("Not found end "+file); continue; }
				final FileOutputStream out=new FileOutputStream(file);
				out.write(content.substring(0, index).getBytes("utf8"));
				out.write("../Character.vta\n0".getBytes("utf8"));
				// substring(end) keeps the blank line itself and everything after it.
				out.write(content.substring(end).getBytes("utf8"));
				out.close();
			}
		}
	}

}
