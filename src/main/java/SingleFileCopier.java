/*
 * Copies or moves one file on its own thread and reports progress through the owner canvas's
 * statusMessage and screenState. Data goes into a temporary file at destPath plus ".sc-bak" in 100
 * KB blocks. Any old destination is deleted and the temporary is renamed to the target name only
 * after the whole source is written. A move then deletes the source and shifts the owner's cursor,
 * and at the end the sibling browser is listed again and focused on the new name.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class SingleFileCopier implements Runnable{
	String sourcePath;
	String destPath;
	FileBrowserCanvas owner;
	boolean copy;
	String label;
    Thread thread;

	public void run(){
    	
		
		owner.statusMessage="\u0110ang x\u01b0\u0309 li\u0301...\n";
		// State 4 holds for the whole copy. It is reset to 0 on success or cancel and set to -1 on
		// error.
		owner.screenState=4;
		owner.repaint();
		
    	// Only the progress text uses this entry name. The file that is read is sourcePath.
    	String srcPath=owner.entries[owner.cursorRow+owner.topIndex];
    	try{
    		FileConnection destFile=(FileConnection)Connector.open(destPath, Connector.READ_WRITE, true);
        	// An existing destination that cannot be written stops the work before the source is
        	// opened.
        	if(destFile.exists() && !destFile.canWrite()){
        		owner.statusMessage="Sao chép file thất bại!";
        		owner.screenState=-1;
        		owner.repaint();
        		
        		destFile.close();
        		
				return;
        	}
			
			FileConnection srcFile=(FileConnection)Connector.open(sourcePath);
			
			if(!srcFile.canRead()){
    			owner.statusMessage="Kh\u00f4ng \u0111o\u0323c \u0111c file!";
    			owner.screenState=-1;
    			owner.repaint();
    			
				srcFile.close();
				destFile.close();
				
				return;
			}
			
			int bufferLen = 100 * 1024; // 100 kb
			long totalBytes=0;
			int processedBytes=0;
		
			// Copy into a temporary file first, renamed to the target once complete
			FileConnection destFile2=(FileConnection)Connector.open(destPath+".sc-bak", Connector.READ_WRITE, true);
			if(destFile2.exists()){
				destFile2.delete();
			}
			destFile2.create();
	
			DataOutputStream destOS=destFile2.openDataOutputStream();
			totalBytes=srcFile.fileSize();
			
			DataInputStream reader=srcFile.openDataInputStream();
			
			byte[] buff;
			
			// For example, a file of 250*1024 bytes gives 2 full blocks and a rest of 51200 bytes.
			int blocks=(int)(totalBytes/bufferLen);
			int rest = (int)(totalBytes % bufferLen);
			owner.statusMessage="\u0110\u00f4\u0300ng y\u0301"+label+"(0%)"+"\n"+""+srcPath+"\nBấm 0 để hủy";
			owner.repaint();
			
			if(blocks>0){
				
				for(int i = 0; i < blocks; i++) {
					
					// cancelled is checked only before each full block, so the rest read at the
					// end cannot be cancelled.
					if(owner.cancelled){
						owner.statusMessage="Loa\u0323i bo\u0309";
		    			owner.repaint();
						
						destFile2.delete();
						
						reader.close();
						destOS.close();
						destFile2.close();

						srcFile.close();
						
						destFile.close();
						
						owner.screenState=0;
						owner.statusMessage="";
		    			owner.repaint();
						
						return;
					}
					
					buff = new byte[bufferLen];
					// readFully waits until the whole buffer is filled, so each block writes
					// exactly bufferLen bytes.
					reader.readFully(buff, 0, bufferLen);
					destOS.write(buff);
					destOS.flush();
					
					// Progress divides by blocks+1, so the loop never shows 100%. For example, 2
					// blocks show 0% and then 33%.
					owner.statusMessage="\u0110\u00f4\u0300ng y\u0301"+label+"("+i*100/(blocks+1)+"%)"+"\n"+""+srcPath+"\nBấm 0 để hủy";
					owner.repaint();
				}
			}
			
			if(rest>0){
				buff = new byte[rest];
				reader.readFully(buff, 0, rest);
				
				owner.statusMessage="\u0110\u00f4\u0300ng y\u0301"+label+"(100%)"+"\n"+""+srcPath+"\nBấm 0 để hủy";
				owner.repaint();
				
				destOS.write(buff);
				destOS.flush();
			}
			owner.statusMessage="K\u00ea\u0301t thu\u0301c !!";
			owner.repaint();
			
			reader.close();
			destOS.close();
			
			// The source is deleted only when copy is false.
			if(!copy){
				srcFile.delete();
				// The cursor or scroll offset moves back one because the listing loses the deleted
				// entry. A cursor on the top row stays there.
				if(owner.entries.length>owner.visibleRows && owner.topIndex+owner.visibleRows>owner.entries.length-1){
					owner.topIndex--;
				}
				else if(owner.cursorRow>0){
					owner.cursorRow--;
				}
				
				// The owner's folder is listed again and its selection flags are resized to match.
				owner.entries=owner.fileManager.listFiles(owner.currentPath);
			
		    	owner.selectedFlags = new boolean[owner.entries.length];
			}
			
			srcFile.close();
	
	
			// The old destination is removed only after the full copy, so an earlier failure
			// leaves it untouched.
			if(destFile.exists()){
				destFile.delete();
			}
			destFile.close();
			
			destFile2.rename(destPath.substring(destPath.lastIndexOf('/')+1,destPath.length()));
			
			destFile2.close();
			
			// The new file appears in the sibling pane, so that pane is listed again before
			// focusItem moves its cursor to the file.
			owner.siblingBrowser.entries=owner.siblingBrowser.fileManager.listFiles(owner.siblingBrowser.currentPath);
			owner.siblingBrowser.selectedFlags = new boolean[owner.siblingBrowser.entries.length];
			
			owner.screenState=0;
			owner.statusMessage="";
			BrowserActions.focusItem(destPath.substring(destPath.lastIndexOf('/')+1,destPath.length()), owner.siblingBrowser);
			owner.repaint();
		}
    	catch(Exception e){
    		// Any exception shows its text with state -1.
    		owner.statusMessage="Lỗi! "+e.toString();
    		owner.screenState=-1;
    		owner.repaint();
    	}
    }
    /**
     * isCopy picks the label and whether the source is kept. The copy starts immediately on a new
     * thread.
     */
    public SingleFileCopier(String src,String dest, FileBrowserCanvas caller, boolean isCopy){
    	owner=caller;
    	sourcePath=src;
    	destPath=dest;
    	copy=isCopy;
    	if(isCopy){
    		label="Sao chép";
    	}
    	else{
    		label="Chuy\u00ea\u0309n\n";
    	}
    	
    	thread=new Thread(this);
    	thread.start();
    }

	
}
