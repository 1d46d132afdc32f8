public class LongPressTimer implements Runnable{
	
	FileBrowserCanvas owner;
	int keyCode;
    Thread thread;
    long pressTime;
    
	public void run(){
		
		try{
			Thread.sleep(400);
		}
		catch(Exception e){};
		
		// Acts only if no other key arrived within 400 ms: the same code and time stamp must still
		// hold and the hold flag must still be set.
		if(keyCode==owner.lastKeyCode && pressTime==owner.lastKeyTime && owner.holdPending && owner.screenState==0){
			owner.holdPending = false;
			owner.longPressAction();
			owner.repaint();
		}
		// Cleared so the next key starts fresh, unless a newer key already holds the flag.
		if(owner.heldKey==this) owner.holdPending = false;	
    }
    public LongPressTimer(FileBrowserCanvas caller, int keyCode){
    	owner=caller;
    	pressTime=owner.lastKeyTime;
    	owner.holdPending = true;
    	this.keyCode=keyCode;
    	thread=new Thread(this);
    	thread.start();
    }
	
}
