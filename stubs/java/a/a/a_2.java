/*
 * Stand-in for PermissionsDispatcher's permissions.dispatcher.PermissionRequest, under the name the
 * app's obfuscated permission helpers use (a.a.a_2; PermissionsDispatcher is not served in the form
 * the app calls it). Only the member the app calls: a() is PermissionRequest.proceed().
 *
 * The object a screen is handed when it should explain a permission first; calling a() asks for
 * the permission again.
 */
package a.a;

public interface a_2 {

    void a();
}
