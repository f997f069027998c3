/*
 * Value kinds that DeveloperOptionsModel.typeValue derives from its numeric type code.
 */
package ai.garvevel.navigation.developer.model

enum class TypeValue{
    TYPE_STRING,
    TYPE_BOOLEAN,
    TYPE_FLOAT
}
