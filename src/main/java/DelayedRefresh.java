public class DelayedRefresh implements Runnable{
	
	FileBrowserCanvas owner;
	int token;
    Thread thread;
    long hidenBirthtime;
    
	public void run(){
		
		try{
			Thread.sleep(400);
		}
		catch(Exception e){};
		
		// Acts only if no other key arrived within 400 ms: the same code and time stamp must still
		// hold and the hold flag must still be set.
		if(token==owner.lastKeyCode && hidenBirthtime==owner.lastKeyTime && owner.holdPending && owner.screenState==0){
			owner.holdPending = false;
			owner.longPressAction();
			owner.repaint();
		}
		// Cleared so the next key starts fresh, unless a newer key already holds the flag.
		if(owner.heldKey==this) owner.holdPending = false;	
    }
    public DelayedRefresh(FileBrowserCanvas caller, int token){
    	owner=caller;
    	hidenBirthtime=owner.lastKeyTime;
    	owner.holdPending = true;
    	this.token=token;
    	thread=new Thread(this);
    	thread.start();
    }
	
}
