import java.util.Calendar;
import java.util.Date;

public class ZipEntry {
	public int nameLength;
	public String name;
	public int uncompressedSize;
    public int dosTime;
	public int flags;
	public int crc;
	public int compressedSize;
	public int localHeaderOffset;
	public short method;
	byte[] nameBytes=null;

	public void setName(byte[] data, int ofs, int nameLength) {
		this.nameLength = nameLength;
		// Backslashes become slashes so isDirectory can test for a trailing slash. nameLength keeps
		// the raw length, while nameBytes holds the UTF-8 form.
		this.name = new String(data, ofs, nameLength).replace('\\', '/');
		try{
			nameBytes=name.getBytes("utf-8");
		}
		catch(Exception e){}
		
	}

	public void setDosTime(long time) {
		Calendar calendar = Calendar.getInstance();

		// A time of zero or less keeps the current time.
		if (time > 0) {
			calendar.setTime(new Date(time));
		}

		// DOS packing: years since 1980 from bit 25, then month 1-12, day, hour, minute, and
		// seconds halved. For example, 10:30:46 packs 10<<11, 30<<5 and 23.
		this.dosTime = (calendar.get(Calendar.YEAR) - 1980) << 25
				| (calendar.get(Calendar.MONTH) + 1) << 21
				| calendar.get(Calendar.DAY_OF_MONTH) << 16
				| calendar.get(Calendar.HOUR_OF_DAY) << 11
				| calendar.get(Calendar.MINUTE) << 5
				| calendar.get(Calendar.SECOND) >> 1;
	}

	public void setMethod(int method) {
		this.method = (short) method;
	}
	public int getMethod() {
		return this.method;
	}

	public byte[] getNameBytes() {
		return nameBytes;
	}

	public ZipEntry(String name) {
		if(name!=null){
			try{
				// Here nameLength is the UTF-8 byte count, unlike in setName.
				this.nameBytes=(this.name=name.replace('\\', '/')).getBytes("utf-8");
				this.nameLength=nameBytes.length;
			}
			catch(Exception e){
			}
		}
		
	}

	public boolean isDirectory() {
		return name.endsWith("/");
	}

	public String toString() {
		return name;
	}
}
