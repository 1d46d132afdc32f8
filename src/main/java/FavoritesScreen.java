/*
 * Keeps a list of favorite folder paths. Row 0 is a fixed root entry, and the other rows are
 * stored as newline-joined text in the PersistedString under "mt_s". Opening a row points the
 * canvas chosen by MrAn.instance.showingFirst at that path and shows it, and a path that no longer
 * exists is removed instead. Add appends the canvas's folder and saves, and delete removes any row
 * but the root and saves.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class FavoritesScreen implements CommandListener {

    List list=new List("Http://site.example",List.IMPLICIT);
	Command openCommand, addCommand, deleteCommand, backCommand;

	PersistedString store=new PersistedString("mt_s");
	public void show(){
		Display.getDisplay(MrAn.instance).setCurrent(list);
	}
	void saveList(){
		int size = list.size();

		if (size < 2) {
			// Only the root entry is left
			store.save("");
			return;
		}
		
		// Joining starts at row 1, so the root row is never stored. For example, rows root, "/a/"
		// and "/b/" save "/a/\n/b/".
		StringBuffer stringBuffer = new StringBuffer(list.getString(1));

		for (int i = 2; i < size; i++) {
			stringBuffer = stringBuffer.append("\n").append(list.getString(i));
		}
		
		store.save(stringBuffer.toString());
		stringBuffer = null;
	}

    public void commandAction(Command c, Displayable d) {
    	int index=list.getSelectedIndex();
		FileBrowserCanvas owner = MrAn.instance.showingFirst ? MrAn.instance.canvasB:MrAn.instance.canvasA;
		if(c==List.SELECT_COMMAND || c==openCommand){
				// Row 0 maps to "/", which lists the file system roots.
				String path=index==0?"/":list.getString(index);
				// A one-character path such as "/" skips the existence check, because the roots
				// are listed rather than opened.
				if(path.length()==1 || FileEditScreen.exists(path)){
					owner.currentPath = path;
					owner.entries = owner.fileManager.listFiles(owner.currentPath);
					owner.topIndex = 0;
					owner.cursorRow = 0;
					owner.selectedFlags = new boolean[owner.entries.length];
					owner.repaint();
					owner.inArchive=false;
					Display.getDisplay(MrAn.instance).setCurrent(owner);
				}
				else{
					// The delete branch reads the same selected index, so the missing path is
					// dropped from the list and storage.
					commandAction(deleteCommand,null);
				}
		}
		else if(c==addCommand){
			// Inside an archive the saved path is added instead of the current folder.
			if(owner.inArchive){
				list.append(owner.savedPath, null);
			}
			else{
				list.append(owner.currentPath, null);
			}
			saveList();
		}
		else if(c==deleteCommand){
			// The root row at index 0 cannot be removed.
			if(index!=0){
				list.delete(index);
				saveList();
			}
		}
		else{
			Display.getDisplay(MrAn.instance).setCurrent(owner);
		}
	}

	public FavoritesScreen(){
		list.addCommand(openCommand=new Command("M\u01a1\u0309",Command.OK,0));
		list.addCommand(addCommand=new Command("\u0110\u01b0a va\u0300o ",Command.OK,1));
		list.addCommand(deleteCommand=new Command("Xóa",Command.OK,2));
		list.addCommand(backCommand=new Command("Trở lại",Command.BACK,0));
		list.setCommandListener(this);
		
		list.append("Thư mục gốc", null);
		
		String prevSaved=store.load();

		// An empty stored string means no saved favorites, so only the root row remains.
		if(prevSaved.length()!=0){
			
			int i,j,index;
			i=j=0;
			if(prevSaved.indexOf("\n")!=-1){
				// A trailing newline ends the last path too, so the loop picks it up. For example,
				// "/a/\n/b/" becomes "/a/\n/b/\n" and yields "/a/" and "/b/".
				prevSaved=prevSaved+"\n";
				index=prevSaved.indexOf("\n");
				
				while(index!=-1){
					list.append(prevSaved.substring(i,index).trim(),null);
					j++;
					i=index+1;
					index=prevSaved.indexOf("\n",index+1);
				}
			}
			else{
				list.append(prevSaved.trim(),null);
			}
		}
		
	}
}
