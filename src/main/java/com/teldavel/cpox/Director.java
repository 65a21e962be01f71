/*
 * Entry point that builds the configuration from system properties and from the files named on the
 * command line. It starts the controller threads and polls them until none is active, totalling
 * their request counts into a Timer and logging throughput every 20 seconds. At the end it writes
 * results.csv from every worker's output, compares those totals with its own, and writes
 * summary.txt, all in a results directory named by version and start time. A FatalException passed
 * to reportException() shuts down every controller and exits the JVM.
 */
package com.teldavel.cpox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Main class, entry point.  
 */
public class Director extends Thread {

    public static final String VERSION = "2010-04-05.1";
    public static final String NAME    = Director.class.getName();
    protected static final String SIMPLE_NAME = Director.class.getSimpleName();
    /**
     * Static and created when the class loads, so it can be handed to Configuration before any
     * configuration is read.
     */
    protected static SimpleLogger logger = SimpleLogger.getSimpleLogger();
    
    protected Configuration config       = new Configuration();
    
    protected Controller[] controllers;
    
    protected Timer timer;
    
    protected File resultsDirectory;
    
    public Director(
            final String[] args) 
            throws IOException, URISyntaxException {
        
        // setLogger sets Configuration's static logger, so the copy made in initConfiguration()
        // uses it too.
        config.setLogger(logger);

        initConfiguration(args);
        
        // getStart() is set by configure() inside initConfiguration(), so this must come after it;
        // the path is cpox-VERSION/formatted start time.
        resultsDirectory = new File(
                "cpox-" + 
                Director.VERSION + '/' + 
                Utilities.formatDateTime(config.getStart()));
        // The result of mkdirs is ignored; a directory that cannot be created shows up later as an
        // IOException from newLogFile().
        resultsDirectory.mkdirs();

        logger.info("director hostname = " + InetAddress.getLocalHost().getHostName());
        logger.info(getVersionMessage());
    }

    /**
     * Load the named files and system properties
     * @throws IOException 
     * @throws FileNotFoundException 
     * @throws URISyntaxException 
     * 
     * @see Configuration
     */
    private void initConfiguration(String[] args) 
    throws 
        URISyntaxException, 
        FileNotFoundException, 
        IOException {

        // System properties go in first so any file named in args can override them.
        config.load(System.getProperties());

        // Replaces config with a copy holding the system properties; the files below are loaded
        // into this copy.
        try { config = new Configuration(config); }
        catch (Exception e) { throw new FatalException(e); }

        // Files load in argument order, so for a key set in two files the later file wins;
        // missing, unreadable and directory arguments are logged and skipped rather than failing.
        for (int i=0; i<args.length; i++) {
            final File file = new File(args[i]);
            if (!file.exists()) {
                logger.warning("skipping "+args[i]+": file does not exist.");
            } else if (!file.canRead()) {
                logger.warning("skipping "+args[i]+": file cannot be read.");
            } else if (file.isDirectory()) {
                logger.warning("skipping "+args[i]+": is a directory.");
            } else {
                logger.info("processing: "+args[i]);
                config.load(new FileInputStream(file));
            }
        }
        
        // Validation and defaults run only after every source is loaded, so unknown-key warnings
        // cover the files as well.
        config.configure();
    }
    
    /**
     * @param args
     * @throws Exception 
     */
    public static void main(final String[] args) 
    throws Exception {
        System.err.println(Director.getVersionMessage());
                
        final Director director = new Director(args);
        // run() is called directly, so the test runs on the main thread; the Director thread
        // itself is never started, so join() returns at once.
        director.run();
        director.join();
    }
    
    protected static String getVersionMessage() {
        return getVersionMessage(SIMPLE_NAME);
    }
    
    protected static String getVersionMessage(final String _name) {
        return _name + 
        " starting, version "    +  Director.VERSION                    +
        " on "                   +  System.getProperty("java.version")  +
        " ("                     +  System.getProperty("java.runtime.name") + ")" +
        " "                      +  System.getProperty("file.encoding") ;
    }
    
    
    /**
     * Start Controllers and wait for them.
     */
    public void run() {
        // configuration.properties receives the validated properties, written before any
        // controller starts.
        try { recordConfiguration(); }
        catch (final IOException e) {
            throw new FatalException(e);
        }
        
        timer = new Timer();
        
        startControllers();

        // Milliseconds; with one controller and WORKERS_PER_CONTROLLER=4 the progress line reports
        // 4 threads.
        final long reportFrequency = 20000l;
        long lastReported = System.currentTimeMillis();
        
        while (pollControllers()) {
            if (System.currentTimeMillis() - lastReported > reportFrequency) {
                logger.info(
                    (controllers.length * config.getWorkersPerController()) 
                    + " threads at " + String.format("%.0f", timer.getEventsPerSecond()) 
                    + " requests/sec, with " + timer.getErrorCount() + " errors");
                lastReported = System.currentTimeMillis();
            }
            
            // SLEEP_TIME/5 = 100 ms between polls; an interrupt is ignored and the loop simply
            // polls again.
            try {  Thread.sleep(Configuration.SLEEP_TIME/5); }
            catch (InterruptedException e) {}
        }
        
        logger.fine("exiting");
        timer.stop();

        // Just in case
        pollControllers();

        // Collect data, record aggregated results
        try { recordResults(); } 
        catch (final IOException e) { logger.logException(e); }

    }
    
    private void recordConfiguration()
    throws
        IOException {
        // Throws IOException if the file already exists, because newLogFile() refuses to reuse a
        // name.
        final PrintStream out = newLogFile("configuration.properties");
        config.list(out);
        out.flush();
        out.close();
    }

    /**
     * Create a new file in the results directory and open it for printing.
     */
    private PrintStream newLogFile(final String _name) 
    throws 
        IOException, 
        FileNotFoundException {
        final File log = new File(resultsDirectory, _name);
        // createNewFile returns false when the file already exists, which makes each name usable
        // once per results directory.
        boolean success = log.createNewFile();
        
        if (!success) { 
            throw new IOException("error creating file: "+log.getCanonicalPath()); }
        
        logger.info(log.getCanonicalPath());
        return new PrintStream(log);
    }

    /**
     * A controller counts as active only while its thread is alive and its active flag is set.
     * Request counts are summed over all controllers on every call and replace the timer's count.
     */
    private boolean pollControllers() {
        boolean active = false;
        long requests = 0l;
        for (int i=0; i<controllers.length; i++) {
            if (controllers[i].isAlive() && 
                    controllers[i].isActive() ) { active = true;}
            requests += controllers[i].getRequestCount();
        }
        timer.setEventCount(requests);
        return active;
    }


    /**
     * Write the collected results and a summary.
     */
    private void recordResults() throws IOException {
        PrintStream out = null;

        // Results are gathered first because checkResults() and the summary use the aggregated
        // worker timer.
        out = newLogFile("results.csv");
        final Timer threadTimer;
        try { threadTimer = gatherControllerResults(out); }
        finally {
            out.flush();
            out.close();
        }

        checkResults(threadTimer);  

        out = newLogFile("summary.txt");
        // Count, errors, duration and throughput come from the director's timer; the average comes
        // from the workers' aggregated timer.
        tee(out, String.format("count: %21d", timer.getEventCount()));
        tee(out, String.format("errors: %20d", timer.getErrorCount()));
        tee(out, String.format("duration (ms): %13.0f", timer.getDurationMilliseconds()));
        tee(out, String.format("throughput (req/sec): %6.0f", timer.getEventsPerSecond()));
        tee(out, String.format("average (ms): %14.0f", threadTimer.getMeanOverallMilliseconds()));

        out.flush();
        out.close();
    }

    private void tee(PrintStream out, String _message) {
        logger.info(_message);
        out.println(_message);
    }

    /**
     * Pass the collected results to the given PrintStream
     * @param out
     * @return Timer aggregated from the workers' results
     * @throws IOException
     */
    private Timer gatherControllerResults(PrintStream out) 
    throws IOException {
        // Assumes every controller has exactly WORKERS_PER_CONTROLLER workers, as
        // Controller.prepareWorkers() creates.
        final int workers = config.getWorkersPerController();
        String line;
        boolean firstLine = false;
        final Timer timer = new Timer(0l, 0l);

        for (int i=0; i<this.controllers.length; i++) {
            for (int j=0; j<workers; j++) {
                final String workerName = this.controllers[i].getWorkerName(j);
                final BufferedReader br = this.controllers[i].getResultsReader(j);
                // Each worker's output starts with a header line. Only the first worker's header
                // is written, prefixed with "worker,", and every later header is read and
                // discarded.
                if (i==0 && j==0) { firstLine = true; }
                else              { br.readLine(); }

                while ((line = br.readLine()) != null) {
                    if (firstLine) {
                        out.println("worker," + line);
                        firstLine = false;
                    } else {
                        out.println(workerName + "," + line);
                        // Each data line needs at least six comma-separated fields. Field 4 equal
                        // to "-1" marks an error, anything else a success, and field 5 is added as
                        // a duration; e.g. "a,b,c,d,-1,250" counts one error and adds 250.
                        final String[] fields = line.split(",");
                        if ("-1".equals(fields[4])) {
                            timer.incrementErrorCount();
                        } else {
                            timer.incrementEventCount();
                        }
                        timer.incrementDuration(Long.valueOf(fields[5]));
                    }
                }
            }
        }
        return timer;
    }

    /**
     * Check the results from the Controllers 
     * against the aggregated results from the Workers.
     *
     * @param _timer Timer aggregated from the workers' Timers
     * 
     */
    protected void checkResults(final Timer _timer) {

        // Mismatches are only warned about; the summary is still written.
        if (this.timer.getEventCount() != _timer.getEventCount()) {
            logger.warning("event count mismatch: " + this.timer.getEventCount() + 
                    " != " + _timer.getEventCount() + " (workers)");
        }
        
        if (this.timer.getErrorCount() != _timer.getErrorCount()) {
            logger.warning("error count mismatch: " + this.timer.getErrorCount() + 
                    " != " + _timer.getErrorCount() + " (workers)");
        }

    }

    private void startControllers() {
        // A single controller, so the progress log's thread count equals WORKERS_PER_CONTROLLER.
        final int size = 1;
        
        controllers = new Controller[size];

        if (controllers.length < 1) {
            throw new FatalException("no controllers available");
        }

        for (int i=0; i< controllers.length; i++) {
            try {
                controllers[i] = new Controller(this, i);
            } catch (UnknownHostException e) {
                throw new FatalException(e);
            }
            // The host name logged here was resolved in the Controller constructor.
            controllers[i].start();
            logger.info("controller " + i + ": " + controllers[i].getHostname());
        }

        logger.fine("waiting for controllers");

        // Polls every SLEEP_TIME/50 = 10 ms until each controller's run() has set its active flag,
        // so pollControllers() does not take a not-yet-running controller for a finished one.
        for (int i=0; i< controllers.length; i++) {
            while ( !controllers[i].isAlive() || 
                    !controllers[i].isActive()  ) {
                try { Thread.sleep(Configuration.SLEEP_TIME/50); }
                catch (final InterruptedException e) {}
            }
        }
    }

    public Configuration getConfig() {
        return config;
    }

    /**
     * Report a non-fatal exception.  
     * If the given exception is a FatalException, shutdown.
     * 
     * @param e - the exception
     */
    public void reportException(final Exception e) {
        // timer is created in run(), so this relies on being called only after run() has begun.
        timer.incrementErrorCount();
        
        if (e instanceof ActionException && ((ActionException)e).isTerse()) {
            logger.warning(e.getMessage());
        } else {
            logger.logException(e);
        }

        // Runtime.exit does not return normally, so after a FatalException no results files are
        // written.
        if (e instanceof FatalException) {
            shutdown();
            return;
        }
    }
    
    private void shutdown() {
        if (null != controllers) {
            for (int i=0; i<controllers.length; i++) {
                controllers[i].shutdown();
            }
        }
        // Exit status is 0 even after a fatal error.
        Runtime.getRuntime().exit(0);
    }
    
}
