/*
 * Runs one test thread that starts a pool of Worker threads of the configured class, then waits
 * for them to finish. While waiting it sums the workers' request counts into its own Timer every
 * 100 ms, and the Director reads that total through getRequestCount(). Exceptions passed to
 * reportException() are counted here and forwarded to the Director. shutdown() clears the active
 * flag so the wait loop ends. Afterwards the Director reads each worker's output through
 * getResultsReader() and getWorkerName(), and the shuffled term generator is exposed through
 * getGenerator().
 */
package com.teldavel.cpox;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Controller for a test thread.  Create some number of workers passing control to each.
 * 
 */
public class Controller extends Thread {

    protected Configuration config;
    protected SimpleLogger logger;
    protected int index;
    protected boolean active = false;
    protected Director director;
    protected TermGenerator generator;
    protected String hostname;
    protected Timer timer;  // controller request count
    protected Worker[] workers;
    
    /**
     * Takes the shared configuration and logger from the director; looking up the local host name
     * can throw UnknownHostException, which the director turns into a FatalException.
     */
    public Controller(Director _director, int _index) 
    throws UnknownHostException  {
        director = _director;
        index = _index;
        
        config = director.getConfig();
        logger = config.getLogger();
        logger.info(logger.getLevel()+"");
        logger.info(config.getLogLevel()+"");
        
        setName("Controller-" + index);
        logger.info(getName());
        
        hostname = InetAddress.getLocalHost().getHostName();
    }
    
    /**
     * @return true if still collecting results
     */
    protected boolean pollWorkers() {
        // Local variable, separate from the active field: it reports only whether any worker
        // thread is still alive.
        boolean active = false;
        long requests = 0l;
        for (int i=0; i<workers.length; i++) {
            if (workers[i].isAlive()) { active = true;}
            requests += workers[i].getRequestCount();
        }
        // The total is set, not added, because each poll recomputes it from every worker's running
        // count.
        timer.setEventCount(requests);
        return active;
    }
    
    /**
     * create workers, wait for all of them to finish
     */
    public void run() {
        // Set before any worker exists, because Director.startControllers() waits for isActive()
        // before it moves on.
        active = true;
        workers = null;
        timer = new Timer();
        
        prepareGenerator();
        prepareWorkers();
        
        // Ends when no worker is alive or shutdown() has cleared active. An interrupt from
        // shutdown() cuts the sleep short, and the swallowed exception leads straight back to this
        // check.
        while (active && pollWorkers()) {
            try { sleep(100L); }
            catch (InterruptedException e) {}
        }
        
        timer.stop();
        
        // Cleared so Director.pollControllers() counts this controller as finished.
        active = false;
        
        director.interrupt();
        
        // One more poll after stopping, so the timer holds the workers' final request counts.
        pollWorkers();
        
        logger.info(getName() + " exiting");
    }

    /**
     * Create and start the Worker threads specified by the WORKER_CLASS property
     */
    protected void prepareWorkers() {
        final String workerClassName = config.getWorkerClassName();
        logger.info("Worker class is "+workerClassName);
        try {
            // The named class must subclass Worker, else asSubclass throws ClassCastException,
            // which is not among the exceptions caught below.
            final Class<? extends Worker> workerClass = 
                Class.forName(
                        workerClassName, 
                        true, 
                        ClassLoader.getSystemClassLoader())
                .asSubclass(Worker.class);
            
            // Every worker class needs a public constructor taking (Controller, int); Integer.TYPE
            // selects the primitive int parameter.
            final Constructor<? extends Worker> workerConstructor = 
                workerClass.getConstructor(
                        Controller.class, 
                        Integer.TYPE);
            
            final int size = config.getWorkersPerController();
            workers = new Worker[size];

            // The argument array is reused: args[1] is replaced with the boxed index before each
            // newInstance call, so worker j receives index j.
            final Object[] args = new Object[2];
            args[0] = this;
            for (int j=0; j<size; j++) {
                args[1] = j;
                workers[j] = workerConstructor.newInstance(args);
                workers[j].start();
            }
        } catch (final ClassNotFoundException e) {
            // Every reflective failure becomes a FatalException carrying the class name.
            throw new FatalException(workerClassName, e);
        } catch (final IllegalArgumentException e) {
            throw new FatalException(workerClassName, e);
        } catch (final InstantiationException e) {
            throw new FatalException(workerClassName, e);
        } catch (final IllegalAccessException e) {
            throw new FatalException(workerClassName, e);
        } catch (final InvocationTargetException e) {
            throw new FatalException(workerClassName, e);
        } catch (final SecurityException e) {
            throw new FatalException(workerClassName, e);
        } catch (final NoSuchMethodException e) {
            throw new FatalException(workerClassName, e);
        }
    }

    /**
     * Shuffle the generator by the Controller name's hash code
     * so each controller will draw terms from a different sequence
     */
    protected void prepareGenerator() {
        final String path = config.getGeneratorPath();
        final File directory = new File(path);
        // Checked here so a bad GENERATOR_PATH is reported to the director before any worker
        // starts. The director handles a FatalException by shutting down all controllers and
        // exiting.
        if (!directory.exists()) {
            final FatalException e = new FatalException("cannot read path: "+path);
            director.reportException(e);
            throw e;
        }
        generator = new WikipediaTermGenerator(
                config, 
                new String[] { path } );
        // The seed comes from the thread name "Controller-" plus the index, so it depends only on
        // the index.
        generator.shuffle(getName().hashCode());
    }
    
    public boolean isActive() { return active; }

    /**
     * @return the global Configuration object
     */
    public Configuration getConfig() { return config; }
    
    public void reportException(final Exception e) {
        
        // Terse ActionExceptions log only their message; all others go through logException.
        if (e instanceof ActionException && ((ActionException)e).isTerse()) {
            logger.warning(e.getMessage());
        } else {
            logger.logException(e);
        }
        
        // Counted on this controller's timer; the director then counts it again on its own timer.
        timer.incrementErrorCount();
        
        director.reportException(e);
    }
    
    public void shutdown() {
        logger.warning("received shutdown signal");
        // Clearing active first makes the run loop exit once interrupt() wakes it from its sleep.
        active = false;
        interrupt();
    }

    public TermGenerator getGenerator() { return generator; }
    
    public String getHostname() { return hostname; }
    
    public long getRequestCount() { return timer.getEventCount(); }

    /**
     * Valid only after prepareWorkers() has filled workers; index runs from 0 to
     * WORKERS_PER_CONTROLLER - 1.
     */
    public BufferedReader getResultsReader(final int index) 
    throws IOException {
        return new BufferedReader(workers[index].getResultsReader());
    }

    public String getWorkerName(final int j) {
        return workers[j].getName();
    }
    
}
