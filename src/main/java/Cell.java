/**
 * Singly linked chain element pairing a Label payload with an int index.
 */
final class Cell {
    Label payload;
    int index;
    Cell nextCell;

}
