/*
 * Declares an empty FileProvider subclass that inherits all its content-URI file sharing.
 */
package com.app.day.Engine;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
