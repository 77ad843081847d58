/*
 * Keeps a fixed set of Resource objects in a blocking queue, plus a thread pool of the same size
 * that runs Task jobs. init builds resources with ids 1 to numCPU, resets each and queues it, then
 * starts the executor; submitJob and getResult need init first. A caller borrows a resource with
 * getResource, which waits while none is free, and returns it with freeResource. getResult waits
 * for the next finished job, so results arrive in completion order, not submission order.
 */
package scan;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import scan.results.Result;

public class ResourcePool {
    private static ResourcePool instance = null;
    public static ResourcePool getInstance(){
      if( instance == null ){ instance = new ResourcePool(); }
      return instance;
    }
    
    // MEMBERS ------------------------------------------------------------
    private final ArrayBlockingQueue<Resource> pool = new ArrayBlockingQueue(SCAN.numCPU);
    private int numCPU = SCAN.numCPU;
    private ExecutorService execService = null;
    private CompletionService completionService = null;
    
    // METHODS ------------------------------------------------------------
    public void init() throws Exception {
      for(int i=0;i<numCPU;i++){
         System.out.print("Initializing resource "+(i+1)+"... ");
         Resource res = new Resource(i+1);
         res.reset();
         pool.put(res);
         System.out.println("DONE");
      }
      execService = Executors.newFixedThreadPool(numCPU);
      completionService = new ExecutorCompletionService<>(execService);
    }
    
    public void freeResource(Resource res) throws InterruptedException { pool.put(res); }
    
    public Resource getResource() throws Exception {  return pool.take(); }
    
    public Resource peekResource(){ return pool.peek(); }


    public void jessReset() throws Exception{
        // Iterates only the resources currently in the queue, so any taken out by a caller are
        // skipped.
        Iterator<Resource> it = pool.iterator();
        while( it.hasNext() ){ it.next().jessReset(); }
    }

    public final void reset() throws Exception{
        Iterator<Resource> it = pool.iterator();
        while( it.hasNext() ){ it.next().reset(); }
    }
    
    public void clear() throws Exception{
        Iterator<Resource> it = pool.iterator();
        while( it.hasNext() ){ it.next().clear(); }
        pool.clear();
        execService.shutdownNow();
    }
    
    public int getNumCPU(){ return numCPU; }
    
    public Future submitJob(Task task){ return completionService.submit(task); }
    
    public Result getResult() throws Exception { 
        return (Result) completionService.take().get();
    }
}
