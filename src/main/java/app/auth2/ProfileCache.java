package app.auth2;

/**
 * The session's profile cache, made once when AccountManager2 starts; nothing reads from it.
 */
class ProfileCache {
}
