// Stand-in for the GPUImage renderer (jp.co.cyberagent.android.gpuimage, a renamed GPUImage):
// OpenGL can't render under Robolectric, so this keeps what a filter is given and makes no GL calls.
package jp.co.cyberagent.android.gpuimage;

/**
 * Base filter: keeps the vertex and fragment shader sources a renderer would compile.
 */
public class e {
    private final String vertexShader;
    private final String fragmentShader;

    public e(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }
}
