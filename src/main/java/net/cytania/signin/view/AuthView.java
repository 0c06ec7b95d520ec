/*
 * Screen callbacks: showProgress takes a visibility value, and handleResult takes a caller code
 * and a Result.
 */
package net.cytania.signin.view;

import net.cytania.signin.model.Result;

public interface AuthView {
    void showProgress(int visibility);
    void handleResult(int caller, Result result);
}
