/*
 * Stops every data provider and waits for each release callback before exiting with the earlier
 * reason. It exits at once, doing nothing, when the list is empty or the earlier reason is Perms.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StopDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    /**
     * Distinct released providers; the exit comes when its size matches the provider list.
     */
    Set<RecognizerDataProvider> releasedDataProviders = new HashSet<>();

    public StopDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
        super(session, dataProviders);
    }

    @Override
    public void entered() {
        if (_lastExitReason == ExitReason.Perms || _dataProviders.size() == 0) {
            exit(_lastExitReason);
        } else {
            Exception lastException = null;

            // An exception from one provider does not stop the loop, so every provider gets a stop
            // call; only the last exception is passed to exit.
            for (RecognizerDataProvider dataProvider : _dataProviders) {
                try {
                    _logger.debug("Stopping " + dataProvider.getClass().getSimpleName());
                    // The session is registered as listener before stop; it is removed again when
                    // that provider's release arrives.
                    dataProvider.addDataListener(_recognitionSession);
                    dataProvider.stop();
                } catch (Exception e) {
                    lastException = e;

                    _logger.error("{}", lastException);
                }
            }

            if (lastException != null) {
                exit(lastException);
            }
        }
    }

    @Override
    public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
        releasedDataProviders.add(dataProvider);
        dataProvider.removeDataListener(_recognitionSession);

        if (releasedDataProviders.size() == _dataProviders.size()) {
            exit(_lastExitReason);
        }
    }
}
