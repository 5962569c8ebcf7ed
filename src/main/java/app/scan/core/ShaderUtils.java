package app.scan.core;

import android.opengl.GLES20;
import android.util.Log;

public abstract class ShaderUtils {

    /**
     * Compiles both shaders and links them. Returns the program handle, or 0 on any failure, which
     * callers must check.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        final String TAG = "AbxShader";
        int vertexShader;
        int fragmentShader;
        int programHandle;
        int[] linkStatus = new int[1];

        // prepare shaders and OpenGL program
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // If the vertex shader failed to compile then exit.
        if (vertexShader == 0)
            return 0;

        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // If the fragment shader failed to compile then exit.
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader); // Clean up.
            return 0;
        }

        programHandle = GLES20.glCreateProgram();
        // glCreateProgram returns 0 when it fails.
        if (programHandle == 0)
            return 0;
        // Bind the vertex shader to the program.
        GLES20.glAttachShader(programHandle, vertexShader);
        // Bind the fragment shader to the program.
        GLES20.glAttachShader(programHandle, fragmentShader);
        // Link the two shaders together into a program.
        GLES20.glLinkProgram(programHandle);
        // Get the link status.
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // If the link failed, delete the program.
        if (linkStatus[0] == 0) {
            Log.e(TAG, "Could not link program:");
            final String programLog = GLES20.glGetProgramInfoLog(programHandle);
            Log.e(TAG, programLog);
            GLES20.glDeleteProgram(programHandle);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        // Shaders still attached to the linked program are only flagged for deletion and are freed
        // together with the program.
        GLES20.glDeleteShader(vertexShader); // Clean up.
        GLES20.glDeleteShader(fragmentShader); // More cleanup.
        return programHandle;
    }

    /**
     * Returns a compiled shader handle, or 0 after logging the shader info log and deleting the
     * shader.
     */
    public static int compileShader(int shaderType, String shaderSource) {
        final String TAG = "ESShader";

        int[] compileStatus = new int[1];
        // create a vertex or fragment shader object
        // (depending on the value of shaderType)
        int shaderHandle = GLES20.glCreateShader(shaderType);
        if (shaderHandle == 0)
            return 0;
        // set the shader source code
        GLES20.glShaderSource(shaderHandle, shaderSource);
        // compile the shader
        GLES20.glCompileShader(shaderHandle);
        // check compilation status
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS,
                compileStatus, 0);

        // If there was an error in compilation obtain the information
        // message and delete the shader
        if (compileStatus[0] == 0) {
            // get error message
            final String errorMessage = GLES20.glGetShaderInfoLog(shaderHandle);
            Log.e(TAG, errorMessage);      // log error
            GLES20.glDeleteShader(shaderHandle);
            // set the object handle to zero
            // to indicate an operation error
            shaderHandle = 0;
        }

        // this is either a none zero shader handle
        // or zero if an error occurred.
        return shaderHandle;
    }
}
