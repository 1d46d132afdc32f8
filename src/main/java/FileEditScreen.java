import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FileEditScreen implements CommandListener{
	
    TextBox textBox;
    Command cancelCommand=new Command("Hu\u0309y",Command.EXIT,2);
    Command okCommand=new Command("Ok",Command.OK,2);
    FileBrowserCanvas owner;
    boolean renaming;
    String originalName="";
    
    /**
     * Returns true also when the folder already existed, since mkdir runs only when the path is
     * absent.
     */
    public static boolean makeDirectory(String path){
		try{
			if(!path.startsWith("file://")){
				path="file://"+path;
			}
			FileConnection conn = (FileConnection)Connector.open(path);
			if(!conn.exists()){
				conn.mkdir();
			}
			conn.close();
			return true;
		}
		catch(IOException e){
		}
		return false;
	}
    
	public void showRename(FileBrowserCanvas caller){
		renaming=true;
		owner=caller;
		textBox=new TextBox("Http://site.example","",50,TextField.ANY);
		textBox.addCommand(cancelCommand);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(this);
		// The selected entry sits at cursorRow+topIndex. A trailing slash is cut so lastIndexOf
		// finds the bare name, e.g. "music/" gives "music".
		String nAme=caller.entries[caller.cursorRow+caller.topIndex];
		if(nAme.endsWith("/")){
			nAme=nAme.substring(0,nAme.length()-1);
		}
		// Kept so that OK with an unchanged name does nothing.
		originalName=nAme.substring(nAme.lastIndexOf('/')+1,nAme.length());
		textBox.setString(originalName);
		Display.getDisplay(MrAn.instance).setCurrent(textBox);
	}
	public void showNewFolder(FileBrowserCanvas caller){
		renaming=false;
		owner=caller;
		textBox=new TextBox("Ta\u0323o th\u01b0 mu\u0323c m\u01a1\u0301i","",50,TextField.ANY);
		textBox.addCommand(cancelCommand);
		textBox.addCommand(okCommand);
		textBox.setCommandListener(this);
		Display.getDisplay(MrAn.instance).setCurrent(textBox);
	}

	public void commandAction(Command c, Displayable d) {
		if(c==okCommand){
			String nAme=textBox.getString().trim();
			try{ 
				if(renaming){
					
					// Renames only when the name changed and is not blank after trimming.
					if(!originalName.equals(nAme) && nAme.length()>0){
						FileConnection fcon = (FileConnection)Connector.open("file://"+owner.currentPath
								+ owner.entries[owner.cursorRow+owner.topIndex]);
	
						fcon.rename(nAme);
	
						fcon.close();
						// Folder entries keep their trailing slash in the listing, so the new name
						// gets one as well.
						if(owner.entries[owner.cursorRow+owner.topIndex].endsWith("/")){
							nAme=nAme+"/";
						}
						owner.entries[owner.cursorRow+owner.topIndex]=nAme;
					}
				}
				else{
					if(nAme.length()>0){
						FileConnection fcon = (FileConnection)Connector.open("file://"+owner.currentPath+nAme);
	
						// A name typed with a trailing "/" makes a folder. Any other name makes an
						// empty file.
						if(nAme.endsWith("/")){
							fcon.mkdir();
						}
						else{
							fcon.create();
						}
	
						fcon.close();
						// The folder is listed again and the selection flags are resized before
						// focusItem moves the cursor to the new entry.
						owner.entries=owner.fileManager.listFiles(owner.currentPath);
						owner.selectedFlags = new boolean[owner.entries.length];
						BrowserActions.focusItem(nAme, owner);
					}
				}
				// When both panes show the same folder they share the same arrays, so the change
				// appears in both.
				if(owner.currentPath.equals(owner.siblingBrowser.currentPath)){
					owner.siblingBrowser.entries=owner.entries;
					owner.siblingBrowser.selectedFlags=owner.selectedFlags;
				}
			}
			catch(Exception e){
				// Any failure is shown through statusMessage with screenState -1, the error state
				// the other screens use.
				owner.statusMessage="L\u00f4\u0303i!\n"+e.toString();
				owner.screenState=-1;
				owner.repaint();
			}
		}
		
		// Both OK and cancel return to the canvas. The fields are cleared, so the next show call
		// sets them again.
		Display.getDisplay(MrAn.instance).setCurrent(owner);
		owner=null;
		textBox=null;
	}
	/**
	 * An IOException also returns false, so an unreachable path reads as missing.
	 */
	public static boolean exists(String address) {
		try{
			if(!address.startsWith("file://")){
				address="file://"+address;
			}
			FileConnection conn = (FileConnection)Connector.open(address);
			boolean exists=conn.exists();
			conn.close();
			return exists;
		}
		catch(IOException e){
		}
		return false;
	}
	/**
	 * Returns true only when delete finished without an IOException.
	 */
	public static boolean deleteFile(String address) {
		try{
			if (!address.startsWith("file://")){
				address="file://"+address;
			}
			FileConnection conn = (FileConnection)Connector.open(address);
			conn.delete();
			conn.close();
			return true;
		}
		catch(IOException e){
		}
		return false;
	}
	  public String[] listFiles(String path) {
	    	Enumeration enumeration=null;
	    	String name;
	    	FileConnection fileConnection;
	        
	        StringList folders=new StringList();
	        StringList files=new StringList();
	        
	        // A one-character path such as "/" lists the file system roots. Deeper paths get a
	        // "..." entry first.
	        if(path.length()>1){
	        	folders.add("...");
	        	try{
		    		fileConnection = (FileConnection)Connector.open("file://"+path,Connector.READ);
		    	
		    		// The true argument includes hidden entries.
		    		enumeration = fileConnection.list("*",true);
		    		fileConnection.close();
	        	}
	        	catch(IOException ex){
	        		// If the folder cannot be opened, the canvas chosen by showingFirst (as in the
	        		// other screens) is reset to "/" and the roots are listed instead.
	        		if(!MrAn.instance.showingFirst){
	        			MrAn.instance.canvasA.currentPath="/";
	        		}
	        		else{
	        			MrAn.instance.canvasB.currentPath="/";
	        		}
	        		return listFiles("/");
	        	}
	    	}
	        else{
	    		try{
	    			enumeration = FileSystemRegistry.listRoots();
	    		}
	    		catch(SecurityException e){
	    			
	    		}
	    		
	    	}

	    	while(enumeration.hasMoreElements()) {
	    		name=(String)enumeration.nextElement();
	    		// Names ending in "/" are folders, so folders and files can be placed apart in the
	    		// result.
	    		if(name.endsWith("/")){
	    			folders.add(name);
	    		}
	    		else{
	    			files.add(name);
	    		}
	    	}
	    	
			int fcount=folders.size();
	    	int icount=files.size();
	    	
	    	// Folders first, then files
	    	String[] all=new String[fcount+icount];
	    	
	    	for(int i=0; i< fcount; i++){
	    		all[i]=folders.get(i);
	    	}
	    	for(int i=0; i< icount; i++){
	    		all[fcount+i]=files.get(i);
	    	}
	    	
	    	return all;
	    }
	

}
