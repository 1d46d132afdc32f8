/*
 * Opens the file under the cursor of the canvas chosen by showingFirst in a TextBox as UTF-8 text,
 * and rewrites the whole file from the box on save. open refuses files larger than 20*1024 bytes.
 * Failures are reported through statusMessage with screenState -1. open sets owner, which save and
 * commandAction then use, so open must run first.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextEditor implements CommandListener{

	TextBox textBox;
	Command saveCommand=new Command("Lưu",Command.OK,0);
	Command clearCommand=new Command("Xo\u0301a h\u00ea\u0301t",Command.OK,1);
    Command backCommand=new Command("Tr\u01a1\u0309 v\u00ea\u0300",Command.BACK,0);
	FileBrowserCanvas owner;
	
	public void open(){

		owner = MrAn.instance.showingFirst ? MrAn.instance.canvasB : MrAn.instance.canvasA;
		// The title is the entry name. The box accepts up to 88888 characters.
		textBox=new TextBox(owner.entries[owner.cursorRow+owner.topIndex], null, 88888, TextField.ANY);
		textBox.addCommand(saveCommand);
		textBox.addCommand(clearCommand);
		textBox.addCommand(backCommand);
		textBox.setCommandListener(this);
		try{
			FileConnection fcon = (FileConnection)Connector.open("file://"+owner.currentPath+ owner.entries[owner.cursorRow+owner.topIndex] );
			long fileSize = fcon.fileSize();
			// The size check comes before the buffer is allocated at the file's size.
			if(fileSize > 20*1024 ){
				owner.statusMessage="File txt gi\u01a1\u0301i ha\u0323n 2Kb th\u00f4i nhe\u0301";
				owner.screenState=-1;
				owner.repaint();
				
				fcon.close();
				return;
			}
			DataInputStream dis = fcon.openDataInputStream();

			// The whole file is read into one array. The int cast holds because the size is at
			// most 20480.
			byte[] b =new byte[(int)fileSize];
			dis.readFully(b);
			dis.close();
			fcon.close();
			textBox.setString( new String(b,"utf-8"));
			Display.getDisplay(MrAn.instance).setCurrent(textBox);
		}
		catch(Exception e){
			owner.statusMessage="Kh\u00f4ng m\u01a1\u0309 \u0111c";
			owner.screenState=-1;
			owner.repaint();
		}
	}
	
	void save(){
		try{
			FileConnection fcon = (FileConnection)Connector.open("file://"+owner.currentPath+ owner.entries[owner.cursorRow+owner.topIndex] , Connector.READ_WRITE, true);


			// An existing file is deleted and created again, so a shorter text leaves no old bytes
			// behind.
			if(!fcon.exists() ){
				fcon.create();
			}
			else{
				fcon.delete();
				fcon.create();
			}
			
			DataOutputStream dos = fcon.openDataOutputStream();
			
			dos.write(textBox.getString().getBytes("utf-8"));

			dos.close();
			fcon.close();
		}
		catch(Exception e){
			owner.statusMessage="L\u01b0u r\u00f4\u0300i nhe\u0301";
			owner.screenState=-1;
			owner.repaint();
		}
		// Returns to the canvas whether or not the save failed.
		Display.getDisplay(MrAn.instance).setCurrent(owner);
	}

	public void commandAction(Command c,Displayable d){
		if(c==saveCommand){
			save();
			textBox=null;
		}
		else if(c==clearCommand){
			// Only the box is emptied. The file changes only when save runs.
			textBox.setString("");
		}
		else{
			// Back leaves without writing, so any edits are discarded.
			Display.getDisplay(MrAn.instance).setCurrent(owner);
			textBox=null;
		}
	}
}
