// Stand-in for the native recognition engine's authenticator (the engine can't be had here). With
// an enrollment loaded it names the enrollment's user once, for each mode in use that the
// enrollment holds, enough data was fed and its mean is close to the enrollment's (and, with
// liveness on and faces in use, the frames were live); otherwise its user is empty.
package com.veldenia.smma;

public class MultiAuthenticator extends MultiRecognizer {

    public static class AuthenticationResult {
        protected final String _user;

        public AuthenticationResult(String user) {
            _user = user;
        }

        /**
         * The user recognized, or "" when none.
         */
        public String getUser() {
            return _user;
        }
    }

    public MultiAuthenticator() {
    }

    public synchronized AuthenticationResult getAuthenticationResult() {
        if (_enrollment == null) {
            return new AuthenticationResult("");
        }
        double maxDistance = MATCH_DISTANCE / (1 + _securityLevel);
        boolean compared = false;
        for (int mode = 1; mode <= 2; mode++) {
            if (!usesMode(mode) || _enrollment.means[mode] == null) {
                continue;
            }
            int needed = mode == 1 ? VOICE_MIN_CHUNKS : FACE_MIN_FRAMES;
            if (count(mode) < needed || distance(fedMean(mode), _enrollment.means[mode]) > maxDistance) {
                return new AuthenticationResult("");
            }
            compared = true;
        }
        boolean live = !_liveness || !usesMode(2) || _faceState._sessionLivenessResult == 1;
        return new AuthenticationResult(compared && live ? _enrollment.user : "");
    }
}
