/*
 * Starts every data provider with the session as data listener and waits until each has reported
 * ready before exiting. A provider that reports UNAVAILABLE either ends the state with
 * MediaUnavailable or, when configured not to error, counts as ready so the session continues
 * without that mode. An earlier failure or an empty provider list exits at once.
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

public class StartDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> {
    /**
     * A set, so a provider that reports ready twice is counted once; cleared on each entry so a
     * re-entered state waits for every provider again.
     */
    Set<RecognizerDataProvider> readyDataProviders = new HashSet<>();
    private boolean _errorOnDataProviderUnavailable;

    public StartDataProviders(C session, List<RecognizerDataProvider> dataProviders, boolean errorOnDataProviderUnavailable) {
        super(session, dataProviders);

        _errorOnDataProviderUnavailable = errorOnDataProviderUnavailable;
    }

    public StartDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
        // Defaults to failing the session when a provider is unavailable.
        this(session, dataProviders, true);
    }

    @Override
    public void entered() {
        readyDataProviders.clear();

        if (_lastExitReason != ExitReason.None || _dataProviders.size() == 0) {
            exit(_lastExitReason);
        } else {
            for (RecognizerDataProvider dataProvider : _dataProviders) {
                dataProvider.addDataListener(_recognitionSession);
                dataProvider.start();
            }
        }
    }

    @Override
    public void onDataProviderReady(RecognizerDataProvider dataProvider) {
        readyDataProviders.add(dataProvider);

        // Compares against the list size: with two providers the exit comes on the second distinct
        // ready call.
        if (readyDataProviders.size() == _dataProviders.size()) {
            exit(_lastExitReason);
        }
    }

    @Override
    public void onDataProviderErrored(RecognizerDataProvider dataProvider, RecognizerDataProvider.DataProviderError error) {
        if (error == RecognizerDataProvider.DataProviderError.UNAVAILABLE) {
            // mode 2 is face, mode 1 is voice
            if (dataProvider.getMode() == 2) {
                _recognitionSession.onFaceUnavailable();
            } else if (dataProvider.getMode() == 1) {
                _recognitionSession.onVoiceUnavailable();
            }

            if (_errorOnDataProviderUnavailable) {
                _recognitionSession.setErrorCode(RecognizerDataProvider.DataProviderError.FAILED);

                _logger.error("{} exiting", _recognitionSession.getErrorCode());
                exit(ExitReason.MediaUnavailable);
            } else {
                // Treating the unavailable provider as ready lets the count still reach the list
                // size.
                onDataProviderReady(dataProvider);
            }
        } else {
            super.onDataProviderErrored(dataProvider, error);
        }
    }
}
