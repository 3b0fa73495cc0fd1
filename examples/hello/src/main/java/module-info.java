/**
 * Names the module hello and exports its hello package to other modules.
 */
module hello {
    exports hello;
}
