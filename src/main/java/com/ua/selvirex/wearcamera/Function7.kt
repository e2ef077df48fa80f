package com.ua.selvirex.wearcamera

/**
 * Функция с семью параметрами
 *
 * @param P1 тип 1-ого параметра
 * @param P2 тип 2-ого параметра
 * @param P3 тип 3-ого параметра
 * @param P4 тип 4-ого параметра
 * @param P5 тип 5-ого параметра
 * @param P6 тип 6-ого параметра
 * @param P7 тип 7-ого параметра
 * @param R тип возращаемого значения
 */
interface Function7<in P1, in P2, in P3, in P4, in P5, in P6, in P7, out R>
