package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.util.Calendar;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.util_2;

/**
 * Synchronisation de threads en utilisant un "Canal" de données de taille limité ("maxConcurrentThreadCount").
 */
public class ThreadSynchronisationQueue {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Verrou pour endormir un thread.
     */
    private static class Lock {
        private Thread thread;
        private boolean isNotified = false;

        public Lock(Thread thread) {
            this.thread = thread;
        }

        /**
         * The flag is set before notify so the waiter can tell a real notification from a timeout
         * or a spurious wake-up; the caller must hold this lock's monitor.
         */
        public void doNotify() {
            isNotified = true;
            notify();
        }

        public boolean isNotified() {
            return isNotified;
        }

        public Thread getThread() {
            return thread;
        }

        @Override
        public String toString() {
            return "LOCK: Thread=" + thread + ", " + (isNotified ? "already notified" : "not notified");
        }
    }

    /**
     * Les Threads inclus dans la queue<br>
     * Contient l'ensemble des threads participant au service.<br>
     * Les "premiers" actifs (maxConcurrentTheadCount) et éventuellement des seconds en attente de fin (sleep)
     */
    private Vector waitingSessionsLock = new Vector();
    /**
     * Nombre maximum de thread travaillant en parallèle
     * Voir variable waitingSessionsLock
     */
    private int maxConcurrentThreadCount = 1;

    /** Durée (en secondes) avant de considérer qu'il y'a une erreur.
     *
     * Le thread en attente est mis en sommeil jusqu'à expiration du "timeout".
     * 0 ou -1 pour être bloquer pour toujours
     */
    private int errorTimeout = -1;

    /**
     * Durée (en secondes) avant de considérer la situation comme une urgence.
     */
    private int emergencyTimeout = -1;

    /**
     * Self-Unlock du thread à l'expiration du timeout 'emergency' si unlockAfterEmergencyTimeOut == true
     */
    private boolean unlockAfterEmergencyTimeOut = false;

    /**
     * Indique si les différents accès sont consignés dans les logs.
     */
    private boolean mustLogAccesses = false;


    /**
     * Constructeur par défaut.
     * <br>
     * Caractéristiques définies par défaut :
     * <ul>
     * <li>limite le nombre de thread travaillant en parallèle à '1' et
     * <li>aucun délai d'attente (timeout = -1) : les threads mis en attente attendent sans limite.
     */
    public ThreadSynchronisationQueue() {
    }

    /**
     * Constructeur.
     *
     * @param maxConcurrentThreadCount : Nombre de travaux travaillant en parallèle
     */
    public ThreadSynchronisationQueue(int maxConcurrentThreadCount) {
        this.maxConcurrentThreadCount = maxConcurrentThreadCount;
    }

    /**
     * Spécifie le délai d'attente à l'acquisition du "Canal"
     */
    public void setErrorTimeout(int errorTimeout) {
        // Setting an error timeout also clears any emergency timeout.
        if (errorTimeout <= 0) throw new IllegalArgumentException("timeout");
        this.emergencyTimeout = -1;
        this.errorTimeout = errorTimeout;
    }

    /**
     * Supprime le délai d'attente à l'acquisition du "Canal"
     */
    public void removeTimeouts() {
        this.errorTimeout = -1;
        this.emergencyTimeout = -1;
    }


    /**
     * Spécifie le délai d'attente avant décision "Emergency" à l'acquisition du "Canal"
     *
     * @param errorTimeout     : Délai d'attente à l'acquisition du "Canal"
     * @param emergencyTimeout : Délai d'attente AVANT décision "Emergency" à l'acquisition du "Canal"
     */
    public void setEmergencyTimeout(int errorTimeout, int emergencyTimeout) {
        if (emergencyTimeout <= 0) throw new IllegalArgumentException("emergencyTimeout");
        if (errorTimeout <= 0) throw new IllegalArgumentException("errorTimeout");
        // The emergency timeout must be strictly greater, because the second wait lasts
        // emergencyTimeout - errorTimeout seconds.
        if (errorTimeout >= emergencyTimeout) throw new IllegalArgumentException("emergencyTimeout");
        this.emergencyTimeout = emergencyTimeout;
        this.errorTimeout = errorTimeout;
    }

    /**
     * Ajoute un thread et Attend si besoin un déverrouillage.
     * <br>
     * Ajoute le thread courant ({@code Thread.currentThread()}) à la file d'attente.
     * Puis, si besoin, attend l'autorisation de transmettre une donnée.
     *
     * @return true -> unlocked (by any way), false -> attente abandonnée après expiration des délais
     * @throws InterruptedException en cas d'interruption du thread
     */
    public boolean addAndWaitIfNeeded() throws InterruptedException {
        return addAndWaitIfNeeded(true);
    }

    /**
     * Ajoute un thread et Attend si besoin un déverrouillage.
     *
     * <br>
     * Ajoute le thread courant ({@code Thread.currentThread()}) à la file d'attente.
     * Puis, si besoin et si autorisé par le paramètre, attend l'autorisation de transmettre une donnée.
     *
     * @param forceWait TRUE si attente voulu jusqu'à autorisation (FALSE sinon).
     *
     * @return true -> unlocked (by any way), false -> attente abandonnée après expiration des délais
     * @throws InterruptedException en cas d'interruption du thread
     */
    public boolean addAndWaitIfNeeded(boolean forceWait) throws InterruptedException {
        // The lock is held before the entry is queued so a notify from remove() cannot arrive
        // before this thread starts waiting.
        Lock lock = new Lock(Thread.currentThread());
        boolean mustWait = false;
        log("TSQ.addAndWaitIfNeeded: forceWait = " + forceWait);
        synchronized (lock) {
            // ajout du verrou à la file : la synchronisation sur la file
            // est relâchée avant l'attente, afin que "remove" puisse notifier
            synchronized (waitingSessionsLock) {
                // attente nécessaire si le 'canal' est saturé ('maxConcurrentThreadCount')
                mustWait = waitingSessionsLock.size() >= maxConcurrentThreadCount;
                // The lock is queued even when forceWait is false, so every call must be matched
                // by remove().
                waitingSessionsLock.addElement(lock);
            }
            log("TSQ.addAndWaitIfNeeded: mustWait = " + mustWait);
            if (mustWait && forceWait) {
                if (errorTimeout <= 0 && emergencyTimeout > 0) {
                    System_Out_Display.addSaveError("ThreadSynchronizationQueue.addAndWaitIfNeeded: error timeout must be specified when emergency timeout is specified");
                }
                if (errorTimeout > 0 && emergencyTimeout > 0) {
                    if (errorTimeout >= emergencyTimeout) {
                        System_Out_Display.addSaveError("ThreadSynchronizationQueue.addAndWaitIfNeeded: error timeout must be more than emergency timeout");
                    }
                }
                if (errorTimeout > 0) {
                    // wait() libère le verrou 'lock' pendant l'attente
                    log("TSQ.addAndWaitIfNeeded: before waiting max " + errorTimeout + " sec");
                    // errorTimeout * 1000 overflows int above about 2147483 seconds.
                    lock.wait(errorTimeout * 1000);
                    log("TSQ.addAndWaitIfNeeded: after wait: isNotified =  " + lock.isNotified());
                    if (!lock.isNotified()) {
                        // délai d'erreur écoulé sans notification
                        System_Out_Display.addSaveError(new Exception(), "ThreadSynchronisationQueue.addAndWaitIfNeeded(" + Thread.currentThread() + "): Maximum wait time reached :" + errorTimeout + " seconds");
                        // attente supplémentaire jusqu'au délai d'urgence
                        if (!lock.isNotified() && emergencyTimeout > 0) {
                            log("TSQ.addAndWaitIfNeeded: before waiting max (emergency) " + (emergencyTimeout - errorTimeout) + " sec");
                            lock.wait((emergencyTimeout - errorTimeout) * 1000);
                            log("TSQ.addAndWaitIfNeeded: after wait emergency: isNotified =  " + lock.isNotified());
                            // toujours bloqué après le délai d'urgence --> EMERGENCY
                            if (!lock.isNotified()) {
                                final Exception e = new Exception();
                                final String error = "ThreadSynchronisationQueue.addAndWaitIfNeeded(" + Thread.currentThread() + "): Maximum wait time reached :" + emergencyTimeout + " seconds ";
                                if (WatchdogManager.getInstance().isEnabled()) {
                                    LOGGER.error(error, e);
                                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", Thread.currentThread().toString(), error, e);
                                } else
                                    System_Out_Display.addEmergency(e, error);
                            }
                        }
                    }
                }
                // Also reached with no timeouts set: the thread then waits without limit.
                if (!lock.isNotified()) {
                    log("TSQ.addAndWaitIfNeeded: not notified yet ==> " + (unlockAfterEmergencyTimeOut ? "unlocking" : "waiting for ever"));
                    if (unlockAfterEmergencyTimeOut) {
                        System_Out_Display.addSaveMsg("ThreadSynchronisationQueue: unlockAfterEmergencyTimeout set ==> don't wait for ever");
                        // on n'attend pas pour toujours ; le verrou reste néanmoins dans la file
                        return false;
                    }
                    // attente sans limite jusqu'à notification
                    lock.wait();
                }
            }
        }

        log("TSQ.addAndWaitIfNeeded: leaving method");
        return true;
    }


    /**
     * Enlève la protection.
     * Cette méthode notifie la premier thread en attende (si besoin) ou ferme la queue.
     */
    public void remove() {
        log("TSQ.remove");
        synchronized (waitingSessionsLock) {

            // recherche du verrou du thread courant
            Lock lock = null;
            // Looks up the entry by the calling thread, so remove() must run on the same thread
            // that was added.
            for (int i = 0; i < waitingSessionsLock.size() && lock == null; i++) {
                Lock l = (Lock) waitingSessionsLock.elementAt(i);
                if (l.getThread() == Thread.currentThread())
                    lock = l;
            }
            if (lock == null) {
                System_Out_Display.addSaveError(new Exception(), "No lock found for the current thread. Maybe ThreadSynchronisationQueue.Remove is called twice");
            }
            log("TSQ.remove: before removing lock on " + lock);
            // When no lock was found, removeElement(null) removes nothing, yet the next waiter may
            // still be notified.
            waitingSessionsLock.removeElement(lock);
            // si des threads sont en attente hors du 'canal'
            if (waitingSessionsLock.size() >= maxConcurrentThreadCount) {
                // le premier thread en attente (juste après le 'canal') est notifié et entre dans le 'canal'
                synchronized (waitingSessionsLock.elementAt(maxConcurrentThreadCount - 1)) {
                    Lock l = (Lock) waitingSessionsLock.elementAt(maxConcurrentThreadCount - 1);
                    log("TSQ.remove: before notifying lock " + l);
                    l.doNotify();
                }
            }
        }
        log("TSQ.remove: end of method");
    }

    public boolean isIdle() {
        synchronized (waitingSessionsLock) {
            return waitingSessionsLock.isEmpty();
        }
    }


    /**
     * Self-Unlock du thread à l'expiration du timeout 'emergency' si unlockAfterEmergencyTimeOut == true
     */
    public void setUnlockAfterEmergencyTimeOut(boolean unlockAfterEmergencyTimeOut) {
        this.unlockAfterEmergencyTimeOut = unlockAfterEmergencyTimeOut;
    }

    private void log(String msg) {
        if (mustLogAccesses) LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - " + Thread.currentThread() + ":" + msg);
    }

    public void setLogAccesses(boolean b) {
        mustLogAccesses = b;
    }
}
