/*
 * Holds a string key and value, both fixed at construction.
 */
package developer2205.outlook;

class NamePair
{
    final String key;
    final String value;

    NamePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
