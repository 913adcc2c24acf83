// Stand-in for the attribution SDK's init callback.
package attributioncallback;

public class AttributionInitCallback {
}
