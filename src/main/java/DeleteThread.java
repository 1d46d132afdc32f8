/**
 * Runs a deletion on a thread that each constructor starts once the fields are set: a single path
 * goes to FileDeleter.startDelete, otherwise the list goes to FileDeleter.deleteAll.
 */
public class DeleteThread implements Runnable{

	String path;
	FileBrowserCanvas owner;
	StringList item;
    Thread thread=new Thread(this);

	public void run(){

		// path stays null only when the StringList constructor was used, which is what picks the
		// branch.
		if(path != null){
			FileDeleter.startDelete(path,owner);
		}
		else{
			FileDeleter.deleteAll(item, owner);
		}
		
    }
    public DeleteThread(String path, FileBrowserCanvas owner){
    	this.path=path;
    	this.owner=owner;
    	thread.start();
    }
    public DeleteThread(StringList item, FileBrowserCanvas owner){
    	this.item=item;
    	this.owner=owner;
    	thread.start();
    }
    
	
}
