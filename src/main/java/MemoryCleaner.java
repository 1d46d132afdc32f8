/**
 * After construction, calls Runtime.gc every 5 seconds in an endless thread and ignores sleep
 * interruptions.
 */
public class MemoryCleaner implements Runnable{

	
    Thread thread;
    Runtime runtime=Runtime.getRuntime();
    public void run(){
    	while(true){
    		runtime.gc();
			try{
				Thread.sleep(5000);
			}
			catch(Exception e){}
    	}
    }
    public MemoryCleaner(){
    	thread=new Thread(this);
    	thread.start();
    }
	
}
